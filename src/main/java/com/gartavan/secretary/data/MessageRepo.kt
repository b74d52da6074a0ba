/*
 * Stores captured messages in the SQLite "messages" table and returns them as Message objects,
 * newest first for browsing and oldest first for analysis. Every list read goes through the
 * private query helper, which maps each row with toMessage, and every count goes through scalar.
 * The analysis queue is kept in the state, notable, attempts and next_try columns.
 * pendingForAnalysis picks state-0 notable rows whose next_try has passed, scheduleRetry pushes
 * one row back, markState moves a batch to a new state, and updateContent resets a row so the next
 * round picks it up again.
 */
package com.gartavan.secretary.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class MessageRepo(private val helper: Db) {

    /**
     * A getter, so the database is taken from the helper on every access instead of being held in
     * a field.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    fun insert(m: Message): Long {
        val cv = ContentValues().apply {
            put("pkg", m.pkg)
            put("app", m.app)
            put("chat", m.chat)
            put("sender", m.sender)
            put("raw", m.raw)
            put("clean", m.clean)
            put("ts", m.ts)
            put("notable", if (m.notable) 1 else 0)
            put("state", m.state)
            put("attempts", m.attempts)
            put("next_try", m.nextTry)
        }
        // Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
        return db.insert("messages", null, cv)
    }

    /** 同一聊天、同一发送者、同一内容在 fromTs 之后是否已存在 */
    fun findDuplicate(pkg: String, chat: String, sender: String, clean: String, fromTs: Long): Long? {
        // Only the newest matching id is needed, so rows are ordered by id descending and limited
        // to one. Returns null when no row matches at or after fromTs.
        db.query(
            "messages",
            arrayOf("id"),
            "pkg = ? AND chat = ? AND sender = ? AND clean = ? AND ts >= ?",
            arrayOf(pkg, chat, sender, clean, fromTs.toString()),
            null, null, "id DESC", "1"
        ).use { c ->
            return if (c.moveToFirst()) c.getLong(0) else null
        }
    }

    /**
     * "1 = 1" matches every row, so the shared query helper can be reused with no real filter.
     */
    fun recent(limit: Int = 300): List<Message> =
        query("1 = 1", emptyArray(), "ts DESC", limit.toString())

    fun byApp(pkg: String, limit: Int = 300): List<Message> =
        query("pkg = ?", arrayOf(pkg), "ts DESC", limit.toString())

    fun search(keyword: String, limit: Int = 200): List<Message> {
        // The keyword is wrapped in % so it matches anywhere in clean, raw or chat. An empty
        // keyword gives "%%", which matches every non-null value.
        val k = "%$keyword%"
        return query(
            "(clean LIKE ? OR raw LIKE ? OR chat LIKE ?)",
            arrayOf(k, k, k), "ts DESC", limit.toString()
        )
    }

    /** 指定起始时间之后的消息，按时间倒序 */
    fun since(fromTs: Long, limit: Int = 500): List<Message> =
        query("ts >= ?", arrayOf(fromTs.toString()), "ts DESC", limit.toString())

    /** 按 id 取一批消息，每批内按时间正序（分批避免超大 IN 子句） */
    fun byIds(ids: List<Long>): List<Message> {
        if (ids.isEmpty()) return emptyList()
        // Each chunk of at most 400 ids runs as its own query sorted by ts ascending. Order
        // therefore holds within a chunk but not across chunks: 900 ids run three queries of 400,
        // 400 and 100.
        return ids.chunked(400).flatMap { chunk ->
            val ph = chunk.joinToString(",") { "?" }
            query("id IN ($ph)", chunk.map { it.toString() }.toTypedArray(), "ts ASC", null)
        }
    }

    // -- 分析队列 --

    /** 已到重试时间、待分析的值得关注消息 */
    fun pendingForAnalysis(now: Long, limit: Int = 20): List<Message> =
        query(
            "state = 0 AND notable = 1 AND next_try <= ?",
            arrayOf(now.toString()), "ts ASC", limit.toString()
        )

    /**
     * Ignores next_try, so this count also includes rows still waiting out a retry delay, which
     * pendingForAnalysis would not return yet.
     */
    fun countPending(): Int =
        scalar("SELECT COUNT(*) FROM messages WHERE state = 0 AND notable = 1")

    fun countToday(dayStart: Long): Int =
        scalar("SELECT COUNT(*) FROM messages WHERE ts >= ?", arrayOf(dayStart.toString()))

    fun markState(ids: List<Long>, state: Int) {
        // An empty list would produce "id IN ()", so the method returns early. Unlike byIds, all
        // ids are bound in one clause.
        if (ids.isEmpty()) return
        val cv = ContentValues().apply {
            put("state", state)
            put("next_try", 0)
        }
        db.update(
            "messages", cv, "id IN (${ids.joinToString(",") { "?" }})",
            ids.map { it.toString() }.toTypedArray()
        )
    }

    fun scheduleRetry(id: Long, nextTry: Long, attempts: Int) {
        val cv = ContentValues().apply {
            put("next_try", nextTry)
            put("attempts", attempts)
            // The row stays at state 0, so pendingForAnalysis returns it again once now reaches
            // nextTry.
            put("state", 0)
        }
        db.update("messages", cv, "id = ?", arrayOf(id.toString()))
    }

    /** 覆盖清洗内容并重置分析状态，顺带清退避，下轮立即重试 */
    fun updateContent(id: Long, clean: String, notable: Boolean) {
        val cv = ContentValues().apply {
            put("clean", clean)
            put("notable", if (notable) 1 else 0)
            put("state", 0)          // 重新进入待分析
            put("attempts", 0)
            put("next_try", 0)
        }
        db.update("messages", cv, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Returns the number of deleted rows. Rows whose ts equals the cutoff are kept.
     */
    fun purgeBefore(ts: Long): Int = db.delete("messages", "ts < ?", arrayOf(ts.toString()))

    fun clearAll() {
        db.delete("messages", null, null)
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private fun scalar(sql: String, args: Array<String> = emptyArray()): Int =
        db.rawQuery(sql, args).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    private fun query(
        selection: String,
        args: Array<String>,
        orderBy: String,
        limit: String?,
    ): List<Message> {
        val out = mutableListOf<Message>()
        db.query("messages", null, selection, args, null, null, orderBy, limit).use { c ->
            while (c.moveToNext()) out.add(c.toMessage())
        }
        return out
    }

    /**
     * Columns are looked up by name. Null text becomes an empty string, and any non-zero notable
     * value maps to true.
     */
    private fun Cursor.toMessage() = Message(
        id = getLong(getColumnIndexOrThrow("id")),
        pkg = getString(getColumnIndexOrThrow("pkg")) ?: "",
        app = getString(getColumnIndexOrThrow("app")) ?: "",
        chat = getString(getColumnIndexOrThrow("chat")) ?: "",
        sender = getString(getColumnIndexOrThrow("sender")) ?: "",
        raw = getString(getColumnIndexOrThrow("raw")) ?: "",
        clean = getString(getColumnIndexOrThrow("clean")) ?: "",
        ts = getLong(getColumnIndexOrThrow("ts")),
        notable = getInt(getColumnIndexOrThrow("notable")) != 0,
        state = getInt(getColumnIndexOrThrow("state")),
        attempts = getInt(getColumnIndexOrThrow("attempts")),
        nextTry = getLong(getColumnIndexOrThrow("next_try")),
    )
}
