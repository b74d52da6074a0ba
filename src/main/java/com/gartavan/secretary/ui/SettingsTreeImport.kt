/*
 * Reads a document tree chosen by URI on the IO dispatcher, then clears the busy flag, shows the
 * ingest message and reloads the library lists (reloadLibrary); libBusy is only cleared here, never set.
 */
package com.gartavan.secretary.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.LibDoc
import com.gartavan.secretary.data.LibraryRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imports a picked folder tree (DocumentTree). */
suspend fun importTree(
    uri: Uri,
    libBusy: MutableState<Boolean>,
    libMsg: MutableState<String?>,
    libDocs: MutableState<List<LibDoc>>,
    libChunks: MutableState<Int>
) {
    // Only the tree reading runs on IO; state updates stay on the caller's context.
    val res: LibraryRepo.Ingest = withContext(Dispatchers.IO) { scanLibraryTree(uri) }
    libBusy.value = false
    libMsg.value = res.message
    // Runs after the read returns, so documents and chunk count include the ingested tree.
    reloadLibrary(libDocs, libChunks)
    Core.changed()
}

/** Reloads the document list and the chunk total from the library, reading the list on IO. */
internal suspend fun reloadLibrary(libDocs: MutableState<List<LibDoc>>, libChunks: MutableState<Int>) {
    val d = withContext(Dispatchers.IO) { Core.library.docs() }
    libDocs.value = d
    libChunks.value = Core.library.chunksOf(d)
}
