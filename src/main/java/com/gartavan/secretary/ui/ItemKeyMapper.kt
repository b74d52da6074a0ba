/*
 * Wraps an item key function as an index lookup over a list.
 */
package com.gartavan.secretary.ui

public class ItemKeyMapper<T>(
    private val key: (T) -> Any,
    private val list: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(list[index])
    }

}
