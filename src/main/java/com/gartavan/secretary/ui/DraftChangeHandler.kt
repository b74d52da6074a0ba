/*
 * Copies each edit of the draft text into shared state, untrimmed.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

internal class DraftChangeHandler(private val draft: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        draft.value = text
    }
}
