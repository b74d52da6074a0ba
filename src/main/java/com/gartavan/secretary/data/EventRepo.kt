/*
 * Stores events in the local SQLite "events" table and reads them back. Writes go through insert,
 * update, setStatus and delete. Every read goes through list or a one-row query and is mapped by
 * toEvent, so the column names used by the writers and by that mapper must stay in step. Most
 * range reads skip rows whose status is "cancelled", and a start_at of 0 marks an event with no
 * date. All timestamps are epoch milliseconds taken from System.currentTimeMillis at write time.
 */
package com.gartavan.secretary.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** SQLite 数据访问层 —— 事件的增 / 查 / 改，纯本地。 */
class EventRepo(private val helper: Db) {

    /**
     * A getter rather than a stored field, so every call reads helper.writableDatabase afresh, and
     * reads use it too.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 on failure instead of throwing.
     * e.id is never put, so SQLite assigns the row id.
     */
    fun insert(e: Event): Long {
        val now = System.currentTimeMillis()
        val cv = ContentValues().apply {
            put("title", e.title)
            put("start_at", e.startAt)
            // A null end time is stored as SQL NULL, and toEvent turns NULL back into null.
            if (e.endAt == null) putNull("end_at") else put("end_at", e.endAt)
            // Booleans are stored as 1 or 0, and toEvent treats any nonzero value as true.
            put("all_day", if (e.allDay) 1 else 0)
            put("location", e.location)
            put("people", e.people)
            put("note", e.note)
            put("category", e.category)
            put("status", e.status)
            put("source_app", e.sourceApp)
            put("source_chat", e.sourceChat)
            put("source_msg_id", e.sourceMsgId)
            put("confidence", e.confidence)
            put("fingerprint", e.fingerprint)
            put("priority", e.priority)
            put("priority_reason", e.priorityReason)
            // A positive createdAt from the caller is kept. A value of 0 or below counts as unset
            // and becomes now, so both timestamps then match.
            put("created_at", if (e.createdAt > 0) e.createdAt else now)
            put("updated_at", now)
        }
        return db.insert("events", null, cv)
    }

    /**
     * Rewrites the editable columns of row e.id. The source columns and created_at are not
     * included, so they keep their inserted values. If no row has that id, nothing changes and no
     * error is raised.
     */
    fun update(e: Event) {
        val cv = ContentValues().apply {
            put("title", e.title)
            put("start_at", e.startAt)
            if (e.endAt == null) putNull("end_at") else put("end_at", e.endAt)
            put("all_day", if (e.allDay) 1 else 0)
            put("location", e.location)
            put("people", e.people)
            put("note", e.note)
            put("category", e.category)
            put("status", e.status)
            put("confidence", e.confidence)
            put("fingerprint", e.fingerprint)
            put("priority", e.priority)
            put("priority_reason", e.priorityReason)
            put("updated_at", System.currentTimeMillis())
        }
        db.update("events", cv, "id = ?", arrayOf(e.id.toString()))
    }

    fun delete(id: Long) {
        // Deleting an id that does not exist affects 0 rows and is silently ignored.
        db.delete("events", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Has no status filter, so a cancelled event is still returned. The cursor is closed by use,
     * and the result is null when no row matches.
     */
    fun byId(id: Long): Event? =
        db.query("events", null, "id = ?", arrayOf(id.toString()), null, null, null, "1")
            .use { if (it.moveToFirst()) it.toEvent() else null }

    /** 待确认事件。 */
    fun pending(): List<Event> =
        list("status = ?", arrayOf("pending"), "start_at ASC")

    /** 无日期事件池：没写清时间的事，不能只因为缺日期就丢。 */
    fun undated(limit: Int = 20): List<Event> =
        list("start_at = 0 AND status != ?", arrayOf("cancelled"), "created_at DESC", limit.toString())  // 0 = 无日期哨兵值

    /** 待确认件数。 */
    fun pendingCount(): Int =
        db.rawQuery("SELECT COUNT(*) FROM events WHERE status = ?", arrayOf("pending"))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** 区间内（含头不含尾）的事件。 */
    fun between(from: Long, to: Long): List<Event> =
        list("start_at >= ? AND start_at < ? AND status != ?",
            arrayOf(from.toString(), to.toString(), "cancelled"), "start_at ASC")

    /** 即将发生的事件，按时间正序。 */
    fun upcoming(limit: Int = 20, now: Long = System.currentTimeMillis()): List<Event> =
        list("start_at >= ? AND status != ? AND status != ?",
            arrayOf(now.toString(), "cancelled", "done"), "start_at ASC", limit.toString())

    /** 上下文窗口：刚发生（12 小时内）到未来 N 天的未取消事件，最多 40 条。 */
    fun contextEvents(now: Long, days: Int = 7): List<Event> =
        list("start_at >= ? AND start_at <= ? AND status != ?",
            arrayOf((now - 12 * 3600_000L).toString(), (now + days * 24L * 3600_000L).toString(), "cancelled"),
            "start_at ASC", "40")

    /** 按指纹查重。 */
    fun findByFingerprint(fp: String): Event? {
        // An empty fingerprint never matches, so events without one are never treated as
        // duplicates of each other.
        if (fp.isEmpty()) return null
        // Cancelled rows are skipped, so a cancelled event does not count as a duplicate of a new
        // one with the same fingerprint.
        return db.query("events", null, "fingerprint = ? AND status != ?",
            arrayOf(fp, "cancelled"), null, null, null, "1")
            .use { if (it.moveToFirst()) it.toEvent() else null }
    }

    /**
     * Changes only status and updated_at. Unlike update, it leaves the other columns as they are.
     */
    fun setStatus(id: Long, status: String) {
        val cv = ContentValues().apply {
            put("status", status)
            put("updated_at", System.currentTimeMillis())
        }
        db.update("events", cv, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Counts every row whatever its status, cancelled and pending included.
     */
    fun countAll(): Int =
        db.rawQuery("SELECT COUNT(*) FROM events", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** 清空事件库。 */
    fun clearAll() { db.delete("events", null, null) }

    /**
     * The ? placeholders in selection are bound from args in order. A null limit means no LIMIT
     * clause. use closes the cursor even if toEvent throws partway.
     */
    private fun list(selection: String, args: Array<String>, orderBy: String, limit: String? = null): List<Event> {
        val out = mutableListOf<Event>()
        db.query("events", null, selection, args, null, null, orderBy, limit).use { c ->
            while (c.moveToNext()) out.add(c.toEvent())
        }
        return out
    }

    /**
     * A missing required column makes getColumnIndexOrThrow throw IllegalArgumentException.
     * priority and priority_reason use getColumnIndex and fall back to 1 and "" when the column is
     * absent (-1) or NULL, so a table without them still reads. NULL text becomes "", while
     * category defaults to "其他" and status to "pending".
     */
    private fun Cursor.toEvent(): Event = Event(
        id = getLong(getColumnIndexOrThrow("id")),
        title = getString(getColumnIndexOrThrow("title")) ?: "",
        startAt = getLong(getColumnIndexOrThrow("start_at")),
        endAt = getColumnIndexOrThrow("end_at").let { if (isNull(it)) null else getLong(it) },
        allDay = getInt(getColumnIndexOrThrow("all_day")) != 0,
        location = getString(getColumnIndexOrThrow("location")) ?: "",
        people = getString(getColumnIndexOrThrow("people")) ?: "",
        note = getString(getColumnIndexOrThrow("note")) ?: "",
        category = getString(getColumnIndexOrThrow("category")) ?: "其他",
        status = getString(getColumnIndexOrThrow("status")) ?: "pending",
        sourceApp = getString(getColumnIndexOrThrow("source_app")) ?: "",
        sourceChat = getString(getColumnIndexOrThrow("source_chat")) ?: "",
        sourceMsgId = getLong(getColumnIndexOrThrow("source_msg_id")),
        confidence = getDouble(getColumnIndexOrThrow("confidence")),
        fingerprint = getString(getColumnIndexOrThrow("fingerprint")) ?: "",
        priority = getColumnIndex("priority").let { if (it >= 0 && !this.isNull(it)) this.getInt(it) else Priority.NORMAL },
        priorityReason = getColumnIndex("priority_reason").let { if (it >= 0 && !this.isNull(it)) this.getString(it) ?: "" else "" },
        createdAt = getLong(getColumnIndexOrThrow("created_at")),
        updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
    )
}
