/*
 * Persists chat turns in the chats table, stamping each with the insert time, and reads back the
 * most recent ones in chronological order.
 */
package com.gartavan.secretary.data

import android.content.ContentValues

class ChatRepo(private val helper: Db) {

    private val db get() = helper.writableDatabase

    fun append(role: String, content: String): Long {
        val cv = ContentValues().apply {
            put("role", role); put("content", content); put("ts", System.currentTimeMillis())
        }
        // Returns the new row id, or -1 if the insert fails.
        return db.insert("chats", null, cv)
    }

    fun recent(limit: Int = 30): List<ChatTurn> {
        val out = mutableListOf<ChatTurn>()
        // Rows come newest-first, with id breaking ties between turns in the same millisecond; for
        // ts 1..5 and limit 3 this reads 5,4,3, which is reversed below to 3,4,5.
        db.query("chats", null, null, null, null, null, "ts DESC, id DESC", limit.toString()).use { c ->
            while (c.moveToNext()) out += ChatTurn(
                c.getLong(c.getColumnIndexOrThrow("id")),
                c.getString(c.getColumnIndexOrThrow("role")) ?: "",
                c.getString(c.getColumnIndexOrThrow("content")) ?: "",
                c.getLong(c.getColumnIndexOrThrow("ts"))
            )
        }
        return out.reversed()
    }

    fun clearAll() { db.delete("chats", null, null) }
}
