/*
 * Renders the document-library part of a settings screen, keeping all its state in MutableState
 * holders owned by the caller, so writing them here recomposes the caller's screen. The picker
 * buttons only launch the pickers; what happens with the chosen Uri is decided by the callbacks
 * registered with those launchers. The import, rebuild, pin and remove buttons each launch an IO
 * coroutine on the given scope, call Core.library, and then write the results back into the holders.
 */
package com.gartavan.secretary.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.AppContextHolder
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.data.LibDoc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun SettingsLibrarySection(
    settings: Settings,
    libEnabled: MutableState<Boolean>,
    libDocs: MutableState<List<LibDoc>>,
    libChunks: MutableState<Int>,
    libBusy: MutableState<Boolean>,
    treePicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    filePicker: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    libMsg: MutableState<String?>,
    rebuildMsg: MutableState<String?>,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("问答时检索资料库", style = MaterialTheme.typography.bodyLarge)
            Text(
                "把通知、文件、课程要求放进来，问问题时秘书会先查这里",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The switch reads only libEnabled, so the first assignment moves it on screen; the second
        // stores the choice in Settings.
        Switch(checked = libEnabled.value, onCheckedChange = LibraryEnabledChange(settings, libEnabled))
    }
    Spacer(Modifier.height(8.dp))
    // With 3 docs, 120 chunks and libBusy true, this shows "3 个文件 · 120 段文字 · 正在导入…".
    Text(
        "${libDocs.value.size} 个文件 · ${libChunks.value} 段文字" +
            if (libBusy.value) " · 正在导入…" else "",
        style = MaterialTheme.typography.bodyMedium
    )
    if (settings.libraryTree.isNotBlank()) {
        // Shows the folder's name: the tree's last path segment decoded (e.g. "primary:Docs/课程"),
        // after its last '/' or ':', cut to 40 characters.
        Text(
            "已选文件夹：" + Uri.decode(settings.libraryTree.substringAfterLast('/'))
                .substringAfterLast('/').substringAfterLast(':').take(40),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    Row {
        TextButton(onClick = TreePickerClick(treePicker)) { Text("选文件夹") }
        TextButton(onClick = FilePickerClick(filePicker)) { Text("选文件") }
        // Busy while the import runs: the count line says so and the button waits for it.
        TextButton(enabled = !libBusy.value, onClick = {
            libMsg.value = null; libBusy.value = true
            scope.launch(Dispatchers.IO) {
                // The added, skipped and errors counts in r drive the message built below.
                val r = Core.library.importNewFromTree(AppContextHolder.context)
                libBusy.value = false
                // Reloads the whole list from Library rather than appending, so the file and chunk
                // counts match what is stored.
                val d = Core.library.docs()
                libDocs.value = d
                libChunks.value = Core.library.chunksOf(d)
                // For example, added 0, skipped 2 and errors 1 gives "没有新文件，2 个跳过（不支持/太大/无文字），1
                // 个失败".
                libMsg.value = buildString {
                    if (r.added > 0) append("导入 ${r.added} 个") else append("没有新文件")
                    if (r.skipped > 0) append("，${r.skipped} 个跳过（不支持/太大/无文字）")
                    if (r.errors > 0) append("，${r.errors} 个失败")
                }
            }
        }) { Text("导入新文件") }
    }
    Text(
        "支持 PDF / txt / md / docx / xlsx / pptx / html / csv。文件内容只存在手机本地，提问时相关的几段会发给模型。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    Row {
        TextButton(onClick = {
            rebuildMsg.value = "正在重建向量……文件多时要等一会，请勿关闭"
            scope.launch(Dispatchers.IO) {
                // n is how many chunks got vectors and total is how many were attempted; the
                // callback overwrites the message with progress as it goes.
                val (n, total) = Core.library.rebuildEmbeddings(
                    AppContextHolder.context, settings
                ) { done, all ->
                    rebuildMsg.value = "向量化 $done / $all 段…"
                }
                // A negative n means no provider is configured. For n 90 and total 100, the
                // partial-failure note is appended because 90 < 100.
                rebuildMsg.value = when {
                    n < 0 -> "未配置模型服务商，无法建立向量"
                    n == 0 -> "没有需要向量化的片段（已全部完成）"
                    else -> "已为 $n / $total 段建立向量" +
                        if (n < total) "；部分段落失败（可能是服务商不支持嵌入），仍可关键词检索" else ""
                }
            }
        }) { Text("重建向量") }
    }
    // The rebuild status uses the muted color, while the import result below uses the primary
    // color.
    rebuildMsg.value?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
    libMsg.value?.let {
        Text(it, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall)
    }
    // Only the first 8 documents are listed, but the count line above still counts all of them.
    libDocs.value.take(8).forEach { d ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text((if (d.pinned) "★ " else "") + d.name + "（${d.chunks} 段）",
                modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = {
                scope.launch(Dispatchers.IO) {
                    // The returned flag becomes the new pinned value for the matching id. The
                    // list is patched in place instead of being reloaded.
                    val pinned = Core.library.toggleDocPinned(d.id)
                    libDocs.value = libDocs.value.map {
                        if (it.id == d.id) it.copy(pinned = pinned) else it
                    }
                    // The chunk count is recomputed from the patched list.
                    libChunks.value = Core.library.chunksOf(libDocs.value)
                }
            }) { Text(if (d.pinned) "取消固定" else "固定") }
            TextButton(onClick = {
                scope.launch(Dispatchers.IO) {
                    // Removes the document, then reloads from Library so the list and the count
                    // both drop it.
                    Core.library.delete(d.id)
                    val docs = Core.library.docs()
                    libDocs.value = docs
                    libChunks.value = Core.library.chunksOf(docs)
                }
            }) { Text("移除") }
            // Source file gone: clean up; import failed: retry; otherwise: keep the text, forget the source.
            TextButton(onClick = LibDocActionLauncher(scope, d, libDocs, libChunks)) {
                Text(when (d.status) { "missing" -> "清理"; "failed", "pending" -> "重试"; else -> "断开" })
            }
        }
    }
    Text("点「固定」的文件会成为每轮问答的固定上下文（人设卡、个人资料等），不占检索名额。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
}
