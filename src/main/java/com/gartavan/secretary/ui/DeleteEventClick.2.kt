/*
 * Click handler that clears actionEvent to null at once, then starts the delete-and-notify action
 * in the given scope.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.data.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteEventClick(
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
