/*
 * Runs a background action on one library document, chosen by the document's status. It then
 * refreshes the displayed library list and chunk count, and signals a change through Core.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.LibDoc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LibDocActionLauncher(
    private val scope: CoroutineScope,
    private val doc: LibDoc,
    private val libDocs: MutableState<List<LibDoc>>,
    private val libChunks: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            withContext(Dispatchers.IO) {
                // A "missing" document is deleted, a "failed" or "pending" one is reindexed, and
                // any other status unlinks it.
                when (doc.status) {
                    "missing" -> Core.library.delete(doc.id)
                    "failed", "pending" -> Core.library.reindex(doc.id)
                    else -> Core.library.unlink(doc.id)
                }
            }
            // This runs only after the IO block returns, so the reload sees the finished change.
            reloadLibrary(libDocs, libChunks)
            Core.changed()
        }
    }
}
