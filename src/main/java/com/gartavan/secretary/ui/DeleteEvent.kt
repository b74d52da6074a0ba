/*
 * Deletes the given event from the event store by its id.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event

internal suspend fun deleteEvent(e: Event) {
    Core.events.delete(e.id)
}
