/*
 * Gives every item a null content type, whatever the item is.
 */
package com.gartavan.secretary.ui

private object NoContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
