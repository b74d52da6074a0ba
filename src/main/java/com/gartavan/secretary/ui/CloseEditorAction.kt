/*
 * Closes the editor by clearing its flag, leaving the draft and selection untouched.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

internal class CloseEditorAction(private val editing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        editing.value = false
    }
}
