/*
 * Implements the chat screen: a message list, attachment chips and an input row, with a dialog for
 * choosing an image or a file. Saved turns and the key and vision flags are reloaded whenever
 * Core.revision changes. Picked content goes through addAttachment into the shared attachments
 * list. sendMessage takes a snapshot of that list and of the typed text, shows the user turn, and
 * then appends the model's reply from a coroutine. The sending flag blocks overlapping sends and
 * drives the typing bubble.
 */
package com.gartavan.secretary.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.ChatTurn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChatScreen(onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    // Holds the visible conversation; the reload effect replaces it wholesale, and sendMessage
    // appends to it.
    val turns = remember { mutableStateListOf<ChatTurn>() }
    val attachments = remember { mutableStateListOf<Attachment>() }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Starts as true so the missing-key banner stays hidden until the first load says otherwise.
    val hasKey = remember { mutableStateOf(true) }
    // Starts as false, so the image warning shows until the load confirms a vision model.
    val hasVision = remember { mutableStateOf(false) }
    val attachMenu = remember { mutableStateOf(false) }   // 是否弹出附件类型选择
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Each new revision value restarts the reload effect below.
    val rev by Core.revision.collectAsState()

    LaunchedEffect(rev) {
        // The load runs off the main thread, and its three results are destructured into saved
        // turns, key presence and vision presence.
        val (saved, keyOk, vision) = withContext(Dispatchers.IO) { loadChatState() }
        // Clearing before adding means turns added locally since the last load are replaced by the
        // saved list.
        turns.clear(); turns.addAll(saved)
        hasKey.value = keyOk; hasVision.value = vision
    }
    // Keyed on both the size and the sending flag, so the list scrolls to the last turn when a
    // turn is added and when the typing bubble appears or disappears.
    LaunchedEffect(turns.size, sending.value) {
        if (turns.isNotEmpty()) listState.scrollToItem(turns.lastIndex)
    }

    // GetContent hands back null when the picker is cancelled; addAttachment ignores that case.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        addAttachment(scope, context, attachments, uri, image = true)
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        addAttachment(scope, context, attachments, uri, image = false)
    }

    // imePadding keeps the input row above the soft keyboard.
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        if (!hasKey.value) {
            Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.errorContainer) {
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("未配置 API Key，问答不可用", modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = onOpenSettings) { Text("去设置") }
                }
            }
        }
        // weight(1f) gives the message area all the height the banner, chips and input row leave
        // free.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (turns.isEmpty()) {
                Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("问点什么", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(6.dp))
                    Text("我会结合你的日程和最近收到的消息来回答；也可以发图片或文件让我看看",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(20.dp))
                    // Tapping a suggestion sends it directly as the text, bypassing the input
                    // field; any pending attachments go with it. The suggestions only show while
                    // turns is empty, and the first send adds a turn, so they then disappear.
                    listOf("我今天有什么安排？", "这周有没有考试或截止日期？", "明天下午我有没有空？").forEach { suggestion ->
                        Surface(modifier = Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(50))
                            .clickable { sendMessage(attachments, turns, scope, input, sending, suggestion) }, shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surface) {
                            Text(suggestion, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    itemsIndexed(turns) { _, t ->
                        val isUser = t.role == "user"
                        Bubble(isUser = isUser, text = t.content)
                    }
                    // The stable key keeps the placeholder distinct from the indexed turns; it
                    // shows only while a reply is pending.
                    if (sending.value) item(key = "typing") { Bubble(isUser = false, text = "思考中…") }
                }
            }
        }
        if (attachments.isNotEmpty()) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                attachments.forEach { a ->
                    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.secondaryContainer) {
                        Row(modifier = Modifier.padding(start = 10.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(if (a.isImage) Icons.Outlined.Image else Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.size(4.dp))
                            // Long file names are cut to 12 characters to keep the chip row
                            // compact.
                            Text(a.name.take(12), style = MaterialTheme.typography.labelMedium)
                            IconButton(onClick = { attachments.remove(a) }, modifier = Modifier.size(22.dp)) { Icon(Icons.Default.Close, contentDescription = "移除", modifier = Modifier.size(14.dp)) }
                        }
                    }
                }
            }
            // This is only a warning; sending is still allowed with unreadable images attached.
            if (attachments.any { it.isImage } && !hasVision.value) {
                Text("图片需要识图模型才能读：设置 →「AI 模型」→ 识图接口", modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.Bottom) {
            // Attaching is disabled while a reply is pending.
            IconButton(onClick = { attachMenu.value = true }, enabled = !sending.value) {
                Icon(Icons.Default.AttachFile, contentDescription = "附加图片或文件")
            }
            OutlinedTextField(value = input.value, onValueChange = { input.value = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("想确认、补充或安排点什么…") }, maxLines = 4)
            // Relies on the default argument, so the current input text is what gets sent.
            IconButton(onClick = { sendMessage(attachments, turns, scope, input, sending) },
                enabled = (input.value.isNotBlank() || attachments.isNotEmpty()) && !sending.value) {
                Icon(Icons.Default.Send, contentDescription = "发送")
            }
        }
    }

    if (attachMenu.value) {
        // The confirm slot picks an image, while the dismiss slot holds both the file and cancel
        // buttons. Each button closes the dialog before launching a picker.
        AlertDialog(
            onDismissRequest = { attachMenu.value = false },
            confirmButton = { TextButton(onClick = { attachMenu.value = false; pickImage.launch("image/*") }) { Text("图片") } },
            dismissButton = {
                Row {
                    // Any MIME type can be picked, but loadAttachment reads it as text and rejects
                    // blank results.
                    TextButton(onClick = { attachMenu.value = false; pickFile.launch("*/*") }) { Text("文件") }
                    TextButton(onClick = { attachMenu.value = false }) { Text("取消") }
                }
            },
            title = { Text("添加附件") },
            text = {
                Column {
                    Text("图片会交给识图模型读成文字；文本文件直接读取内容。")
                    Spacer(Modifier.height(6.dp))
                    Text(if (hasVision.value) "已配置识图模型" else "未配置识图模型，图片暂时读不了",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}

/** 从 URI 读出附件（后台 IO）。image=true 读图字节，否则读文本内容。读失败返回 null。 */
private suspend fun loadAttachment(context: Context, uri: Uri, image: Boolean): Attachment? = withContext(Dispatchers.IO) {
    // Reads happen on the IO dispatcher. Every failure path returns null rather than throwing, so
    // callers only need to check for null.
    val cr = context.contentResolver
    // The display name comes from the first row of the provider query. A failed query, an empty
    // cursor or a missing column all fall back to a generic label.
    val name = runCatching {
        cr.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) { val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0) c.getString(i) else null } else null
        }
    }.getOrNull() ?: (if (image) "图片" else "文件")
    // When the resolver reports no type, the MIME falls back to image/jpeg for images and
    // text/plain for files.
    val mime = cr.getType(uri) ?: (if (image) "image/jpeg" else "text/plain")
    if (image) {
        val bytesData = runCatching { cr.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@withContext null
        // Empty images and images over 5 * 1024 * 1024 = 5,242,880 bytes are rejected. The size is
        // only checked after the whole stream has been read into memory.
        if (bytesData.isEmpty() || bytesData.size > 5 * 1024 * 1024) return@withContext null    // 太大不收（≤5MB）
        Attachment(name = name, isImage = true, text = null, bytes = bytesData, mime = mime)
    } else {
        // Reads in 4096-char chunks until end of stream or until about 200,000 chars. The cap is
        // checked before each read, so the text can run up to one buffer past it, at most 204,095
        // chars.
        val str = runCatching { cr.openInputStream(uri)?.bufferedReader()?.use { r -> val sb = StringBuilder(); val buf = CharArray(4096); var total = 0; while (total < 200_000) { val n = r.read(buf); if (n <= 0) break; sb.appendRange(buf, 0, n); total += n }; sb.toString() } }.getOrNull() ?: return@withContext null
        // A whitespace-only text is treated as unreadable and returns null.
        if (str.isBlank()) return@withContext null
        Attachment(name = name, isImage = false, text = str, bytes = null, mime = mime)
    }
}

/**
 * The load runs in the composition's coroutine scope. Failures show a toast, and successes are
 * appended to the shared attachments list.
 */
private fun addAttachment(scope: CoroutineScope, context: Context, attachments: SnapshotStateList<Attachment>, uri: Uri?, image: Boolean) {
    if (uri == null) return
    scope.launch {
        val a = loadAttachment(context, uri, image)
        if (a == null) Toast.makeText(context, if (image) "图片读取失败（可能太大或格式不支持）" else "读不出文本内容（只支持文本类文件）", Toast.LENGTH_SHORT).show()
        else attachments.add(a)
    }
}

/** 发送：把消息 + 附件摘要写入 turns，交给模型回答。 */
private fun sendMessage(attachments: SnapshotStateList<Attachment>, turns: SnapshotStateList<ChatTurn>, scope: CoroutineScope, input: MutableState<String>, sending: MutableState<Boolean>, text: String = input.value) {
    // The send button is disabled while sending, but the suggestion chips are not, so this guard
    // also stops overlapping sends.
    if (sending.value) return
    val typed = text.trim()
    if (typed.isEmpty() && attachments.isEmpty()) return
    // The attachments are copied before the list is cleared, because the coroutine still needs
    // them after the chips are gone.
    val pending = attachments.toList()
    attachments.clear(); input.value = ""
    val shown = buildString {
        // With no text, a placeholder label is shown. For example, an empty input plus "a.txt"
        // shows "（附件）\n📎 a.txt".
        append(typed.ifEmpty { "（附件）" })
        pending.forEach { append("\n📎 " + it.name) }
    }
    // The user turn is shown at once, before any reply arrives; the timestamp comes from the wall
    // clock.
    turns.add(ChatTurn(0L, "user", shown, System.currentTimeMillis()))
    scope.launch {
        sending.value = true
        // The model receives the trimmed text, which may be empty, and the attachment snapshot.
        // The call runs on IO so the UI stays responsive.
        val reply = withContext(Dispatchers.IO) { askModel(pending, typed) }
        // The flag is cleared before the reply is appended, so the typing bubble and the reply
        // never show together.
        sending.value = false
        turns.add(ChatTurn(0L, "assistant", reply, System.currentTimeMillis()))
    }
}

@Composable
private fun Bubble(isUser: Boolean, text: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The bottom corner on the sender's side is sharpened to 4dp, giving the bubble a tail
        // pointing at its speaker.
        val shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = if (isUser) 14.dp else 4.dp, bottomEnd = if (isUser) 4.dp else 14.dp)
        val bg = if (isUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface
        val fg = if (isUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
        // Bubbles are capped at 300dp wide, and long text wraps inside that width.
        Surface(shape = shape, color = bg, modifier = Modifier.widthIn(max = 300.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium, color = fg, modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp))
        }
    }
}

/** Saved turns, whether an API key is set, whether a vision model is set. */
private fun loadChatState(): Triple<List<ChatTurn>, Boolean, Boolean> =
    Triple(Core.chats.recent(), Core.settings.hasApiKey(), Core.settings.hasVision())

/**
 * Text attachments are inlined after the question; images are first turned into text by the vision
 * model (a failure becomes a note in their place). The assistant answers and stores both turns.
 */
private suspend fun askModel(attachments: List<Attachment>, text: String): String {
    val q = buildString {
        append(text)
        attachments.forEach { a ->
            val body = if (a.isImage) runCatching { Core.ai.describeImage(a.bytes!!, a.mime) }
                .getOrElse { "（图片读取失败：${it.message}）" } else a.text
            append("\n\n【附件：${a.name}】\n").append(body)
        }
    }
    return Core.assistant.ask(q)
}
