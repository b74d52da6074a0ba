/*
 * Holds the string values used as status, from pending to cancelled.
 */
package com.gartavan.secretary.data

/** 状态常量 */
object Status {
    const val PENDING = "pending"
    const val CONFIRMED = "confirmed"
    const val DONE = "done"
    const val CANCELLED = "cancelled"
}
