/*
 * Turns a row index into an item key by calling key on items[index], so index 2 yields
 * key(items[2]).
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Event

private class EventItemKey(
    private val key: (Any) -> Any,
    private val items: List<Event>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
