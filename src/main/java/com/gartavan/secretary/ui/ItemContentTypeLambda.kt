/*
 * Wraps a per-item content-type selector as a function from index to content type, which may be
 * null.
 */
package com.gartavan.secretary.ui

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * items is read on each call, so the result reflects its current contents.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
