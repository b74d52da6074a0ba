/*
 * Holds the fixed event category labels and their ordered list; OTHER's label is also the events
 * table's category default.
 */
package com.gartavan.secretary.data

object Category {
    const val MEETING = "会议"
    const val CLASS = "课程"
    const val EXAM = "考试"
    const val ACTIVITY = "活动"
    const val DEADLINE = "截止"
    const val TRAVEL = "出行"
    const val MEAL = "聚餐"
    const val OTHER = "其他"

    val all = listOf(MEETING, CLASS, EXAM, ACTIVITY, DEADLINE, TRAVEL, MEAL, OTHER)
}
