/*
 * Maps priority levels 0 to 3 to Chinese labels; any other value is labelled normal.
 */
package com.gartavan.secretary.data

/** 优先级常量 0 低 / 1 普通 / 2 重要 / 3 紧急 */
object Priority {
    const val LOW = 0
    const val NORMAL = 1
    const val IMPORTANT = 2
    const val URGENT = 3

    val all = listOf(LOW, NORMAL, IMPORTANT, URGENT)

    fun label(p: Int) = when (p) {
        LOW -> "低"
        IMPORTANT -> "重要"
        URGENT -> "紧急"
        else -> "普通"
    }
}
