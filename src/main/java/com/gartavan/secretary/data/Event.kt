/*
 * Holds one extracted event record with timing, details, source-message metadata, priority and
 * timestamps; the hasTime property treats a startAt of zero or below as having no specific start
 * time.
 */
package com.gartavan.secretary.data

/**
 * Both timestamps default to the clock when the object is built, and copy() keeps the existing
 * values unless new ones are passed.
 */
data class Event(
    val id: Long = 0,

    val title: String,
    val startAt: Long,
    val endAt: Long? = null,
    val allDay: Boolean = false,

    val location: String = "",
    val people: String = "",
    val note: String = "",

    /** 类别 */
    val category: String = "其他",

    /** 状态 */
    val status: String = "pending",

    val sourceApp: String = "",
    val sourceChat: String = "",
    val sourceMsgId: Long = 0,
    val confidence: Double = 1.0,
    val fingerprint: String = "",

    /** 优先级，缺省 1 */
    val priority: Int = Priority.NORMAL,
    /** 优先级理由；空=无 */
    val priorityReason: String = "",

    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /** 是否有具体开始时间 */
    val hasTime: Boolean get() = startAt > 0
}
