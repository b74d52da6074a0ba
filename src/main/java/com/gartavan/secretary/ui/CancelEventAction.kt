/*
 * Cancels one event: it clears actionEvent at once, writes the cancelled status on Dispatchers.IO,
 * then calls Core.changed.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CancelEventAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val actionEvent: MutableState<Event?>,
    private val ev: Event
) : Function0<Unit> {
    override fun invoke() {
        // Reset synchronously, before the coroutine runs, so the state no longer holds this event.
        actionEvent.value = null
        scope.launch {
            withContext(Dispatchers.IO) { Core.events.setStatus(ev.id, "cancelled") }
            // Runs back in the launching scope's context, only once setStatus has finished.
            Core.changed()
        }
    }
}
