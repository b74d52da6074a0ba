/*
 * One chats row; id stays 0 until the row is read back from the table.
 */
package com.gartavan.secretary.data

data class ChatTurn(
    val id: Long = 0,
    val role: String,
    val content: String,
    val ts: Long
)
