/*
 * One row of the todos table: a chat still waiting for the user's reply. staleHours and todoKey
 * are derived for the reply list; pinned is not stored, the reply screen fills it from the white
 * list (Settings.isPinned).
 */
package com.gartavan.secretary.data

data class Todo(
    val id: Long = 0,
    val kind: String = "reply",
    val pkg: String,
    val app: String,
    val chat: String,
    val sender: String,
    val snippet: String,
    val msgCount: Int = 1,
    val lastMsgId: Long = 0,
    val lastTs: Long,
    val status: String = "open",
    val seen: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    /** 置顶（白名单） */
    val pinned: Boolean = false,
) {
    /** 最后一条消息距今几小时 */
    val staleHours: Long get() = (System.currentTimeMillis() - lastTs) / 3_600_000L

    /** 列表项的 key */
    val todoKey: Any get() = id
}
