package com.gartavan.secretary.data

/** 抽取出的日程实体（解析结果，尚未入库）。 */
data class ExtractedEvent(
    val action: String,     // 对日程要做的动作
    val targetId: Long,     // 动作所针对的已有事件 id
    val title: String,
    val startAt: Long,
    val endAt: Long?,
    val allDay: Boolean,
    val location: String,
    val people: String,
    val category: String,
    val confidence: Double,   // 抽取可信度
    val evidence: String,     // 原文依据
    val note: String,
)
