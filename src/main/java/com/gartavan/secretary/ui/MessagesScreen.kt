/*
 * Renders the searchable, filterable message list and the two dialogs layered over it. A
 * LaunchedEffect reruns searchResult off the main thread whenever Core.revision, the selected
 * filter chip or the query changes, and its result fills the day-grouped LazyColumn. Tapping a
 * card stores the message in both selected and editTarget. A non-null selected opens the detail dialog,
 * where the user can run analyzeMessage, set a per-chat group override in Core.settings or open
 * the editor. The editor reads editTarget and draft, saves through saveMessageText, closes the detail dialog
 * and then analyzes again if a key is available.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.text.ChatKind
import com.gartavan.secretary.ui.theme.brand
import com.gartavan.secretary.util.TimeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val PKG_QQ = "com.tencent.mobileqq"
private const val PKG_WECHAT = "com.tencent.mm"

/**
 * Message list with search, app filters, a detail dialog and an editor for the full text.
 */
@Composable
fun MessagesScreen(onOpenSettings: () -> Unit) {
    // Collecting the revision counter as state makes it a key of the search effect below, so any
    // bump of Core.revision reloads the list even when query and filter are unchanged.
    val rev by Core.revision.collectAsState()
    var query by remember { mutableStateOf("") }
    // The value is the position of the chip in filters, so reordering that list changes what each
    // number selects.
    var filter by remember { mutableIntStateOf(0) } // 0 全部 1 微信 2 QQ 3 未分析
    var messages by remember { mutableStateOf<List<Message>>(emptyList()) }
    // Starts true so the missing-key hint stays hidden until the first search reports otherwise;
    // it also gates both analyze paths.
    var hasKey by remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<Message?>(null) }
    var analyzing by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    // Placeholder message that the editor reads; it is overwritten before the editor can open,
    // both on a card tap and by the edit button.
    var editTarget by remember { mutableStateOf(Message(0, "", "", "", "", "", "", 0L, false)) }
    val scope = rememberCoroutineScope()

    // Compose cancels and restarts this block whenever rev, filter or query changes, so a pending
    // search for an outdated input is dropped.
    LaunchedEffect(rev, filter, query) {
        // Because each keystroke restarts the effect, only input that stays unchanged for 250 ms
        // reaches the search. For example, typing "a" and then "ab" 100 ms apart runs one search,
        // for "ab". A blank query skips the wait, so clearing the box reloads at once.
        if (query.isNotBlank()) delay(250) // debounce while typing
        // searchResult runs on the IO dispatcher and returns the matching messages paired with a
        // flag that is stored as hasKey.
        val pair = withContext(Dispatchers.IO) { searchResult(query, filter) }
        messages = pair.first
        hasKey = pair.second
    }

    val filters = listOf("全部", "微信", "QQ", "未分析")
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            singleLine = true, placeholder = { Text("搜索消息内容、联系人或聊天名") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        )
        Row(
            modifier = Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip stores its index, which restarts the search effect with the new
            // filter.
            filters.forEachIndexed { i, label ->
                val sel = filter == i
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(50)).clickable { filter = i },
                    shape = RoundedCornerShape(50),
                    color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        color = if (sel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))

        // The 96 dp bottom padding lets the last card scroll clear of the bottom edge of the
        // screen.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty result always shows EmptyState. SettingsHint is added only when
            // searchResult reported no key, which lets the user reach settings through
            // onOpenSettings.
            if (messages.isEmpty()) {
                item { EmptyState(hasKey) }
                if (!hasKey) item { SettingsHint(onOpenSettings) }
            } else {
                // Group by calendar day, each group with a header row.
                val grouped = messages.groupBy { TimeUtil.toLocalDate(it.ts).toString() }
                // groupBy keeps the order in which each day first appears, so days follow the
                // order of messages. LazyColumn needs unique keys, and the "h" prefix keeps the
                // day-header keys apart from the message keys built by messageKey.
                grouped.forEach { (day, list) ->
                    item(key = "h$day") { DayHeader(list) }
                    items(list.size, key = { messageKey(list[it]) }) { idx ->
                        MessageRow(list[idx]) { editTarget = list[idx]; selected = list[idx] }
                    }
                }
            }
        }
    }

    // Detail dialog for the selected message.
    selected?.let { m ->
        // Group verdict: saved override first, otherwise guessed from the chat.
        val effectiveGroup = remember(m.id) {
            // Computed once per message id. A saved override wins. Without one, the chat counts as
            // a group if either heuristic says so, using the chat name, the sender as the only
            // known participant, and the cleaned text.
            mutableStateOf(
                Core.settings.chatKindOverride(m.pkg, m.chat)
                    ?: (ChatKind.looksGroup(m.chat, listOf(m.sender), m.clean) || ChatKind.looksLikeGroupName(m.chat))
            )
        }

        // Confirm runs the analysis. It is disabled without a key and while another analysis is
        // running, so the same message cannot be analyzed twice at once.
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = {
                    analyzing = true
                    scope.launch {
                        // analyzeMessage blocks on the IO dispatcher. The dialog closes only after
                        // it returns, and meanwhile the button shows its busy label.
                        withContext(Dispatchers.IO) { analyzeMessage(m) }
                        analyzing = false
                        selected = null
                    }
                }, enabled = hasKey && !analyzing) {
                    AnalyzeLabel(analyzing)
                }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { DismissLabel() } },
            title = { Text(listOfNotNull(m.chat.ifBlank { null }, m.sender.ifBlank { null }).joinToString(" · ")
                .ifBlank { m.app }) },
            text = {
                Column {
                    // The header shows the full timestamp, then the cleaned text.
                    Text(TimeUtil.full(m.ts), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    Text(m.clean, style = MaterialTheme.typography.bodyMedium)
                    // The raw notification text is shown only when it is non-blank and differs
                    // from the cleaned text, so an unchanged notification is not printed twice.
                    if (m.raw != m.clean && m.raw.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text("原始通知", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.height(2.dp))
                        Text(m.raw, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.height(10.dp))
                    // State 1 means analyzed and 2 means skipped after repeated failures or no
                    // match. Every other value, not only 0, reads as pending here.
                    Text(
                        when (m.state) {
                            1 -> "已分析"
                            2 -> "已跳过（多次失败或未识别）"
                            else -> "待分析"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    HorizontalDivider(Modifier.padding(vertical = 10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("这是群聊", style = MaterialTheme.typography.bodyMedium)
                            // The subtitle tells the user that group chats do not produce "to
                            // reply" items, with different wording depending on the switch
                            // position.
                            Text(
                                if (effectiveGroup.value) "群聊不会生成「待回复」"
                                else "群消息不该生成待回复",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The switch updates the local verdict at once so the UI responds
                        // immediately. The override is written on the IO dispatcher without
                        // waiting, so the saved value may trail the switch briefly.
                        Switch(checked = effectiveGroup.value,
                            onCheckedChange = {
                                effectiveGroup.value = it
                                scope.launch(Dispatchers.IO) { Core.settings.setChatKind(m.pkg, m.chat, it) }
                            })
                    }
                    // Seeds the draft with the cleaned text and points editTarget at this message before
                    // opening the editor. The detail dialog stays open underneath, and because the
                    // editor is composed later it appears on top.
                    TextButton(onClick = { draft = m.clean; editTarget = m; editing = true },
                        contentPadding = PaddingValues(0.dp)) {
                        EditLabel()
                    }
                }
            },
        )
    }

    // Editor for the full text of a truncated message.
    if (editing) {
        // The target is read from editTarget at composition, so it is the message chosen when the editor
        // opened.
        val m = editTarget
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(onClick = {
                    val text = draft
                    editing = false
                    scope.launch {
                        // The draft is copied to text before editing is cleared, so the save uses
                        // exactly what was on screen. Saving closes the detail dialog as well, and
                        // analysis follows only when a key is present.
                        withContext(Dispatchers.IO) { saveMessageText(m, text) }
                        selected = null
                        if (hasKey) {
                            analyzing = true
                            withContext(Dispatchers.IO) { analyzeMessage(m) }
                            analyzing = false
                        }
                    }
                }, enabled = draft.isNotBlank()) {
                    SaveLabel()
                }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { DismissLabel() } },
            title = { EditTitle() },
            text = {
                Column {
                    Text(
                        "通知里的长消息会被微信截断。把完整内容补在这里，秘书会用你写的这份去分析。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // A fixed 180 dp height gives room for long text that was cut off in the
                    // notification.
                    OutlinedTextField(value = draft, onValueChange = { draft = it },
                        modifier = Modifier.fillMaxWidth().height(180.dp),
                        placeholder = { Text("完整消息内容") })
                }
            },
        )
    }
}

/**
 * Draws one list card. Its title joins chat and sender with " · " and drops blank parts: chat
 * "Team" with a blank sender shows "Team", and falls back to the app name when both are blank. The
 * card also shows an optional pinned tag, the hour and minute, up to three lines of cleaned text,
 * and a pending tag for state 0. The whole card calls onClick.
 */
@Composable
private fun MessageRow(msg: Message, pinned: Boolean = false, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppBadge(msg.app)
                Spacer(Modifier.size(8.dp))
                Text(
                    text = listOfNotNull(msg.chat.ifBlank { null }, msg.sender.ifBlank { null }).joinToString(" · ")
                        .ifBlank { msg.app },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The pinned tag sits before the time and uses the brand color.
                if (pinned) Text("置顶", style = MaterialTheme.typography.labelSmall,
                    color = brand, modifier = Modifier.padding(end = 6.dp))
                Text(TimeUtil.hm(msg.ts), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(4.dp))
            Text(msg.clean, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // Only state 0 gets the pending tag in the list, unlike the detail dialog, which
            // treats every state other than 1 or 2 as pending.
            if (msg.state == 0) {
                Spacer(Modifier.height(4.dp))
                Text("待分析", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

// Blank query: the filter's list; otherwise the search hits, filtered the same way. Second: key set.
private suspend fun searchResult(query: String, filter: Int): Pair<List<Message>, Boolean> {
    val q = query.trim()
    val list = when {
        q.isNotEmpty() -> Core.messages.search(q)
        filter == 1 -> Core.messages.byApp(PKG_WECHAT)
        filter == 2 -> Core.messages.byApp(PKG_QQ)
        else -> Core.messages.recent()
    }
    val shown = when (filter) {
        1 -> list.filter { it.pkg == PKG_WECHAT }
        2 -> list.filter { it.pkg == PKG_QQ }
        3 -> list.filter { it.state == 0 }
        else -> list
    }
    return shown to Core.settings.hasApiKey()
}

private fun messageKey(m: Message): Any = m.id

// Extracts events from this one message; the list reloads either way.
private suspend fun analyzeMessage(m: Message) {
    Core.extractor.extractSpecific(listOf(m.id))
    Core.changed()
}

/** Saves the completed text of a message (trimmed, marked notable) and reloads the screens. */
internal fun saveMessageText(m: Message, text: String) {
    Core.messages.updateContent(m.id, text.trim(), true)
    Core.changed()
}

@Composable
private fun EmptyState(hasKey: Boolean) {
    Text(
        if (hasKey) "没有消息" else "没有消息。配置 API Key 后，收到的消息会自动整理成日程",
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun SettingsHint(onOpenSettings: () -> Unit) {
    TextButton(onClick = onOpenSettings) { Text("去设置") }
}

// Day header: 今天 / 昨天 / M月d日, and the number of messages that day.
@Composable
private fun DayHeader(list: List<Message>) {
    val day = TimeUtil.toLocalDate(list.first().ts)
    val today = java.time.LocalDate.now()
    val label = when (day) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> "${day.monthValue}月${day.dayOfMonth}日"
    }
    Text("$label · ${list.size} 条", color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 6.dp))
}
