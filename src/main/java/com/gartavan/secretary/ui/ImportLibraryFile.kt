/*
 * Ingests one picked file on the IO dispatcher. Back on the caller's context, it shows the result
 * message, refreshes the library state and signals a change.
 */
package com.gartavan.secretary.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.LibDoc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importLibraryFile(
    uri: Uri,
    libBusy: MutableState<Boolean>,
    libMsg: MutableState<String?>,
    libDocs: MutableState<List<LibDoc>>,
    libChunks: MutableState<Int>,
) {
    val r = withContext(Dispatchers.IO) { Core.library.ingestUri(uri) }
    // The busy flag is cleared only here, and this function never sets it.
    libBusy.value = false
    libMsg.value = r.message
    reloadLibrary(libDocs, libChunks)
    Core.changed()
}
