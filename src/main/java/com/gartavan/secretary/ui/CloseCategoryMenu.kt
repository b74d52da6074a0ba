/*
 * Closes the category dropdown by clearing its expanded flag.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

internal class CloseCategoryMenu(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
