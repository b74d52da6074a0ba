package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Event

/** What the calendar screen shows: dated and undated events, the pending count, and whether a key is set. */
internal data class CalendarData(
    val events: List<Event>,
    val undated: List<Event>,
    val pendingCount: Int,
    val hasKey: Boolean,
)
