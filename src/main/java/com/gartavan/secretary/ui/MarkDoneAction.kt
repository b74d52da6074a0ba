/*
 * Marks one event done: it clears the pending actionEvent, writes the status off the main thread,
 * then calls Core.changed.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MarkDoneAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val actionEvent: MutableState<Event?>,
    private val ev: Event
) : Function0<Unit> {
    override fun invoke() {
        // Cleared before the launch, so the action state resets even if the status write later
        // fails.
        actionEvent.value = null
        scope.launch {
            withContext(Dispatchers.IO) { Core.events.setStatus(ev.id, "done") }
            // Runs only after the IO write returns.
            Core.changed()
        }
    }
}
