/*
 * Recursively imports files from a user-granted document tree through DocumentsContract and
 * summarizes the outcome. walkTree resolves the tree's root document and passes one shared
 * ScanState into walk, which lists each directory's children, descends into subdirectories and
 * hands files to onFile (scanTree: ingestUri; LibraryRepo.importNewFromTree: only new files).
 * Every file seen counts toward the 300-file cap, imported or not.
 */
package com.gartavan.secretary.data

import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract

// 文件夹扫描：用 DocumentsContract 递归遍历用户授权的树，逐个导入文档（5 层 / 300 个上限）。
private class ScanState {
    var visited = 0
}

private suspend fun LibraryRepo.walk(treeUri: Uri, state: ScanState, dirUri: Uri, depth: Int,
                                     onFile: suspend (Uri, String) -> Unit) {
    // The root is depth 0, so folders nested more than five levels below it are never listed.
    if (depth > 5 || state.visited >= 300) return
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
        treeUri,
        DocumentsContract.getDocumentId(dirUri),
    )
    val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
    )
    context.contentResolver.query(childrenUri, projection, null as Bundle?, null)?.use { c ->
        while (c.moveToNext() && state.visited < 300) {
            val id = c.getString(0)
            val name = c.getString(1) ?: continue
            val mime = c.getString(2) ?: ""
            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id)
            if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                walk(treeUri, state, docUri, depth + 1, onFile)
            } else {
                state.visited++
                if (name.startsWith(".")) continue // 跳过隐藏文件
                onFile(docUri, name)
            }
        }
    }
}

/** Calls onFile(document Uri, display name) for each file of the tree that is not hidden. */
internal suspend fun LibraryRepo.walkTree(treeUri: Uri, onFile: suspend (Uri, String) -> Unit) {
    val rootId = DocumentsContract.getTreeDocumentId(treeUri)
    val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId)
    walk(treeUri, ScanState(), rootUri, 0, onFile)
}

internal suspend fun LibraryRepo.scanTree(treeUri: Uri): LibraryRepo.Ingest {
    var added = 0
    val failed = mutableListOf<String>()
    try {
        walkTree(treeUri) { docUri, name ->
            // An exception from ingestUri becomes null and is counted neither as added nor as
            // failed.
            val r = runCatching { ingestUri(docUri) }.getOrNull()
            if (r?.ok == true) added++ else if (r != null) failed.add(name)
        }
    } catch (e: Exception) {
        return LibraryRepo.Ingest(false, "扫描失败：${e.message}")
    }
    return when {
        added > 0 && failed.isEmpty() ->
            LibraryRepo.Ingest(true, "导入了 $added 个文件", added)
        added > 0 ->
            LibraryRepo.Ingest(true, "导入了 $added 个文件，${failed.size} 个跳过（${failed.take(2).joinToString("、")}）", added)
        else ->
            LibraryRepo.Ingest(false, "没有可导入的文件" + if (failed.isEmpty()) "" else "（${failed.take(3).joinToString("、")}）")
    }
}
