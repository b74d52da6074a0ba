/*
 * Deletes an event, then calls Core.changed only after the delete has returned.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event

internal class DeleteEventAction(
    private val ev: Event
) {
    suspend fun execute() {
        DeleteEventInIo(ev).execute()
        Core.changed()
    }
}
