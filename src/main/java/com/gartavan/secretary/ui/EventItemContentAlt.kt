/*
 * Renders one event row exactly as EventItemContent does, with the same remember keys and the same
 * EventCard call. onOpenEvent opens the event, and the action callback stores the event in
 * actionEvent for a later done or cancel step.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.gartavan.secretary.data.Event

private class EventItemContentAlt(
    private val items: List<Event>,
    private val onOpenEvent: (Event) -> Unit,
    private val actionEvent: MutableState<Event?>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val ev = items[index]
        // Same per-row caching of the callbacks as in EventItemContent.
        val openFn = androidx.compose.runtime.remember(onOpenEvent, ev) {
            { onOpenEvent(ev) }
        }
        // Tapping the action writes this row's event into actionEvent; it stays there until an
        // action clears it.
        val actionFn = androidx.compose.runtime.remember(ev) {
            { actionEvent.value = ev }
        }
        EventCard(ev, openFn, actionFn)
    }
}
