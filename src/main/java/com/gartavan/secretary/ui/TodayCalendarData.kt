/*
 * Collects the calendar inputs in one suspending call, awaited in order: events between start and
 * end, undated events (argument 20), pending count, API-key presence.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core

internal suspend fun todayCalendarData(start: Long, end: Long): CalendarData {
    return CalendarData(
        Core.events.between(start, end),
        Core.events.undated(20),
        Core.events.pendingCount(),
        Core.settings.hasApiKey(),
    )
}
