package com.gartavan.secretary.data

/**
 * 一条消息。
 * state: 0 待分析。
 */
data class Message(
    val id: Long = 0,
    val pkg: String,
    val app: String,
    val chat: String,
    val sender: String,
    val raw: String,
    val clean: String,
    val ts: Long,
    val notable: Boolean,
    val state: Int = 0,
    val attempts: Int = 0,
    val nextTry: Long = 0L,
)
