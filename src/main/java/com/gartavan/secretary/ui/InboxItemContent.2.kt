/*
 * Renders one pending event as a card, wiring the confirm and drop actions to the given scope and
 * the open action to the callback.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import kotlinx.coroutines.CoroutineScope

// One row of the pending-events list in the inbox.
@Composable
internal fun LazyItemScope.InboxItemContent(
    items: List<Event>,
    index: Int,
    onOpenEvent: (id: Long) -> Unit,
    scope: CoroutineScope
) {
    // Throws if index falls outside items.
    val e = items[index]
    PendingCard(
        event = e,
        pinned = Core.settings.isPinned(e.sourceChat),
        onConfirm = { confirm(scope, e) },
        onOpenRaw = remember(onOpenEvent, e) { { onOpenEvent(e.id) } },
        onDrop = { drop(scope, e) }
    )
}
