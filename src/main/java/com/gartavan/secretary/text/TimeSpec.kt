package com.gartavan.secretary.text

/** A point or span in time as epoch-ms; [endAt] is null when there is no end, [allDay] marks a whole-day entry. */
data class TimeSpec(
    val startAt: Long,
    val endAt: Long?,
    val allDay: Boolean,
)
