/*
 * Maps an Event to its id, for use as a list item key selector.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Event

private object EventIdSelector : Function1<Event, Any?> {
    override fun invoke(it: Event): Any {
        return it.id
    }
}
