/*
 * Clears one kind of stored data, chosen by a string key, on the IO dispatcher, and first closes
 * the confirmation state.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ClearDataAction(
    private val scope: CoroutineScope,
    private val confirmClear: MutableState<String?>,
    private val what: String,
) : () -> Unit {
    override fun invoke() {
        // Nulling the prompt first hides it at once, before the clear completes.
        confirmClear.value = null
        scope.launch {
            withContext(Dispatchers.IO) {
                // Any other value clears the chats
                when (what) {
                    "messages" -> Core.messages.clearAll()
                    "todos" -> Core.todos.clearAll()
                    "events" -> Core.events.clearAll()
                    "library" -> ClearLibrary()
                    else -> Core.chats.clearAll()
                }
            }
            // Signals the change only after the IO clear has returned.
            Core.changed()
        }
    }
}
