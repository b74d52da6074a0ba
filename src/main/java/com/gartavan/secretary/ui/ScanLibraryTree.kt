/*
 * Scans a picked document tree by passing its Uri to Core.library.scanTree, without switching
 * dispatchers itself.
 */
package com.gartavan.secretary.ui

import android.net.Uri
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.LibraryRepo
import com.gartavan.secretary.data.scanTree

internal suspend fun scanLibraryTree(uri: Uri): LibraryRepo.Ingest {
    return Core.library.scanTree(uri)
}
