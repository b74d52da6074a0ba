/*
 * Wraps a per-item key selector as a function from index to key.
 */
package com.gartavan.secretary.ui

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the key of the item at that index.
class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * An index outside items throws.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
