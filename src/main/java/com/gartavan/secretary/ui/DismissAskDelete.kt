/*
 * Cancel handler that only hides the delete prompt and leaves the event untouched.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

internal class DismissAskDelete(private val askDelete: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        askDelete.value = false
    }
}
