/*
 * Sort key that orders events by their startAt value, smallest first.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Event

internal object StartAtSortKey : (Event) -> Long {
    override fun invoke(event: Event): Long = event.startAt
}
