/*
 * Sets the given event's status to confirmed in the event store, by id.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event

internal suspend fun confirmEvent(e: Event) {
    Core.events.setStatus(e.id, "confirmed")
}
