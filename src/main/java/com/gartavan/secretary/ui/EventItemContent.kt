/*
 * Renders one row of a lazy event list: it looks up the event by row index, builds its open and
 * action callbacks, and passes them to EventCard. Opening goes to the caller's onOpenEvent, while
 * the action callback only records the event in the shared actionEvent state.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.gartavan.secretary.data.Event

// Per-row content lambda: just renders the card with an open/action handler.
private class EventItemContent(
    private val items: List<Event>,
    private val onOpenEvent: (Event) -> Unit,
    private val actionEvent: MutableState<Event?>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list access throws.
        val ev = items[index]
        // Callbacks are remembered per row so they are only rebuilt when their keys change.
        val openFn = androidx.compose.runtime.remember(onOpenEvent, ev) {
            { onOpenEvent(ev) }
        }
        // The row only sets actionEvent and never clears it; MarkDoneAction and CancelEventAction
        // reset it to null.
        val actionFn = androidx.compose.runtime.remember(ev) {
            { actionEvent.value = ev }
        }
        EventCard(ev, openFn, actionFn)
    }
}
