/*
 * Shows one overview row for the event at a given position in a fixed list, giving that row a
 * no-argument callback that passes its own event to the supplied open handler.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.gartavan.secretary.data.Event

/**
 * Lazy-list item content for the overview screen. The open handler is
 * remembered per event and callback so rows don't get a new lambda on
 * every recomposition.
 */
internal class OverviewEventItem(
    private val items: List<Event>,
    private val onOpenEvent: (Event) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an index outside that range throws.
        val e = items[index]
        OverviewRow(
            e,
            remember(onOpenEvent, e) { { onOpenEvent(e) } },
        )
    }
}
