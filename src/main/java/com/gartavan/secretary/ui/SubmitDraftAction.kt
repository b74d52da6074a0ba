/*
 * Saves the trimmed draft to the target message off the main thread, closes the editor and clears
 * the selection. Then, only when a key is present, it runs extraction on that single message while
 * the analyzing flag is raised. Core.changed() fires after the save and again after extraction.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SubmitDraftAction(
    private val scope: CoroutineScope,
    private val draft: MutableState<String>,
    private val target: Message,
    private val editing: MutableState<Boolean>,
    private val selected: MutableState<Message?>,
    private val hasKey: MutableState<Boolean>,
    private val analyzing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Read and trimmed before launching, so typing after submit cannot alter what gets saved.
        val text = draft.value.trim()
        scope.launch {
            withContext(Dispatchers.IO) { saveMessageText(target, text) }
            editing.value = false
            selected.value = null
            Core.changed()
            if (!hasKey.value) return@launch
            analyzing.value = true
            // Extraction failures are swallowed; the analyzing flag is cleared either way.
            withContext(Dispatchers.IO) {
                runCatching { Core.extractor.extractSpecific(listOf(target.id)) }
            }
            analyzing.value = false
            Core.changed()
        }
    }
}
