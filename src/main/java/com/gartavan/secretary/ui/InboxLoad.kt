/*
 * Loads pending events, orders them for display, and returns them paired with whether an API key
 * is configured.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event

// Pinned chats first, then by start time; events without a start time go last.
internal suspend fun loadInbox(): Pair<List<Event>, Boolean> {
    val events = Core.events.pending()
        .sortedWith(compareByDescending<Event> { Core.settings.isPinned(it.sourceChat) }
            .thenBy { it.takeIf { e -> e.startAt > 0 }?.startAt ?: Long.MAX_VALUE })
    return events to Core.settings.hasApiKey()
}
