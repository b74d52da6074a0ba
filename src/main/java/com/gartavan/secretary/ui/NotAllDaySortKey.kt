/*
 * As a sort key, this puts all-day events first, because false sorts before true.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Event

internal object NotAllDaySortKey : (Event) -> Boolean {
    override fun invoke(event: Event): Boolean = !event.allDay
}
