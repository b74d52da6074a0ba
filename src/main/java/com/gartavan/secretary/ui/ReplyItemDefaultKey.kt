/*
 * Key function that maps every item to null, whatever it is.
 */
package com.gartavan.secretary.ui

internal object ReplyItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
