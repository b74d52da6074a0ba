/*
 * Turns a row index into a content type by calling contentType on items[index], so index 0 yields
 * contentType(items[0]).
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Event

private class EventItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Event>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
