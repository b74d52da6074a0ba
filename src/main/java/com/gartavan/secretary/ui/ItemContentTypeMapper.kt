/*
 * Maps a list index to its item's content type, which is null unless a function is given.
 */
package com.gartavan.secretary.ui

public class ItemContentTypeMapper<T>(
    private val contentType: (T) -> Any? = { null },
    private val list: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(list[index])
    }

}
