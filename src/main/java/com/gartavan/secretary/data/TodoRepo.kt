/*
 * Stores reply to-dos in the todos table. upsertReply keeps one open row per (kind, pkg, chat), as
 * the partial unique index requires: a new message updates that row, otherwise a row is inserted.
 * Closing sets the status (done / ignored); purgeClosed drops closed rows last touched before a time.
 */
package com.gartavan.secretary.data

import android.content.ContentValues
import android.database.Cursor

class TodoRepo(private val helper: Db) {

    private val db get() = helper.writableDatabase

    /** 未处理的待办，最近的在前 */
    fun open(limit: Int): List<Todo> {
        val out = mutableListOf<Todo>()
        db.query("todos", null, "status = ?", arrayOf("open"), null, null, "last_ts DESC", limit.toString())
            .use { while (it.moveToNext()) out += it.toTodo() }
        return out
    }

    fun countOpen(): Int =
        db.rawQuery("SELECT COUNT(*) FROM todos WHERE status = ?", arrayOf("open"))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun markSeen(id: Long) {
        db.update("todos", ContentValues().apply { put("seen", 1) }, "id = ?", arrayOf(id.toString()))
    }

    fun markSeenByChat(pkg: String, chat: String) {
        db.update("todos", ContentValues().apply { put("seen", 1) },
            "pkg = ? AND chat = ? AND status = ?", arrayOf(pkg, chat, "open"))
    }

    fun setStatus(id: Long, status: String) {
        val cv = ContentValues().apply { put("status", status); put("updated_at", System.currentTimeMillis()) }
        db.update("todos", cv, "id = ?", arrayOf(id.toString()))
    }

    /** 关闭该会话所有 open 待办 */
    fun closeByChat(pkg: String, chat: String, status: String = "done") {
        val cv = ContentValues().apply { put("status", status); put("updated_at", System.currentTimeMillis()) }
        db.update("todos", cv, "pkg = ? AND chat = ? AND status = ?", arrayOf(pkg, chat, "open"))
    }

    /**
     * msgId 0 marks a message already stored once (SyncClient's duplicate of a captured one): it
     * refreshes the row but is not counted again.
     */
    fun upsertReply(pkg: String, app: String, chat: String, sender: String, text: String, msgId: Long, ts: Long) {
        val now = System.currentTimeMillis()
        val cv = ContentValues().apply {
            put("app", app); put("sender", sender); put("snippet", text)
            put("last_ts", ts); put("seen", 0); put("updated_at", now)
        }
        val w = db
        w.beginTransaction()
        try {
            val row = w.rawQuery(
                "SELECT id, msg_count, last_msg_id FROM todos WHERE kind = ? AND pkg = ? AND chat = ? AND status = ?",
                arrayOf("reply", pkg, chat, "open")
            ).use { if (it.moveToFirst()) Triple(it.getLong(0), it.getInt(1), it.getLong(2)) else null }
            if (row == null) {
                cv.put("kind", "reply"); cv.put("pkg", pkg); cv.put("chat", chat)
                cv.put("msg_count", 1); cv.put("last_msg_id", msgId); cv.put("created_at", now)
                w.insert("todos", null, cv)
            } else {
                val (id, count, lastId) = row
                cv.put("msg_count", if (msgId > 0) count + 1 else count)
                cv.put("last_msg_id", if (msgId > 0) msgId else lastId)
                w.update("todos", cv, "id = ?", arrayOf(id.toString()))
            }
            w.setTransactionSuccessful()
        } finally {
            w.endTransaction()
        }
    }

    /** 删除 before 之前就已关闭的待办 */
    fun purgeClosed(before: Long) {
        db.delete("todos", "status != ? AND updated_at < ?", arrayOf("open", before.toString()))
    }

    fun clearAll() { db.delete("todos", null, null) }

    private fun Cursor.toTodo() = Todo(
        id = getLong(getColumnIndexOrThrow("id")),
        kind = getString(getColumnIndexOrThrow("kind")),
        pkg = getString(getColumnIndexOrThrow("pkg")),
        app = getString(getColumnIndexOrThrow("app")),
        chat = getString(getColumnIndexOrThrow("chat")),
        sender = getString(getColumnIndexOrThrow("sender")),
        snippet = getString(getColumnIndexOrThrow("snippet")),
        msgCount = getInt(getColumnIndexOrThrow("msg_count")),
        lastMsgId = getLong(getColumnIndexOrThrow("last_msg_id")),
        lastTs = getLong(getColumnIndexOrThrow("last_ts")),
        status = getString(getColumnIndexOrThrow("status")),
        seen = getInt(getColumnIndexOrThrow("seen")) != 0,
        createdAt = getLong(getColumnIndexOrThrow("created_at")),
        updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
    )
}
