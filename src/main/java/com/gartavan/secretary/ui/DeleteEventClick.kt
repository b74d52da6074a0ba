/*
 * Two delete click handlers. DeleteEventClick (editor) hides the delete prompt, deletes the event on
 * the IO dispatcher, then signals a change and closes. DeleteActionEventClick (list action dialog)
 * clears actionEvent to null at once, then starts the delete-and-notify action in the given scope.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteEventClick(
    private val scope: CoroutineScope,
    private val askDelete: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val eventId: Long
) : Function0<Unit> {
    override fun invoke() {
        // The prompt is hidden synchronously, before the coroutine starts.
        askDelete.value = false
        scope.launch {
            withContext(Dispatchers.IO) {
                Core.events.delete(eventId)
            }
            // This runs after the IO delete has finished, back in the scope's own context.
            Core.changed()
            onClose()
        }
    }
}

internal class DeleteActionEventClick(
    private val scope: CoroutineScope,
    private val actionEvent: MutableState<Event?>,
    private val ev: Event
) {
    fun onClick() {
        // Cleared before launching, so the state changes even though the deletion finishes later.
        actionEvent.value = null
        scope.launch {
            DeleteEventAction(ev).execute()
        }
    }
}
