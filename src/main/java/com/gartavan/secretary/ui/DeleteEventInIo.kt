/*
 * Deletes one event by its id through Core.events, running the call on the IO dispatcher.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteEventInIo(
    private val ev: Event
) {
    suspend fun execute() {
        // Suspends the caller until the delete finishes, so code after execute sees it done.
        withContext(Dispatchers.IO) {
            Core.events.delete(ev.id)
        }
    }
}
