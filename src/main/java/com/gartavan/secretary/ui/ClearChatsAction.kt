/*
 * Marks chats as the pending clear target in the shared confirmClear state.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

class ClearChatsAction(
    private val confirmClear: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmClear.value = "chats"
    }
}
