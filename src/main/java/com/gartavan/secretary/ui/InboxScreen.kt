/*
 * Shows AI-detected pending events as a scrolling list where each card can be confirmed, edited or
 * dropped, and lets the user start a new analysis. InboxScreen keeps the screen's state locally.
 * Each action does its work on Dispatchers.IO and then calls Core.changed(). The list itself is
 * refilled only by a LaunchedEffect keyed on the collected Core.revision value. PendingCard draws
 * one event and passes its three button taps back to the screen's callbacks.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.ui.theme.brand
import com.gartavan.secretary.util.TimeUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** AI 识别出的待确认日程，逐条确认。 */
@Composable
fun InboxScreen(onOpenEvent: (Long) -> Unit, onOpenSettings: () -> Unit) {
    // rev is used only as the LaunchedEffect key, so any new value triggers a fresh loadInbox.
    val rev by Core.revision.collectAsState()
    // Held as state objects: the header card (InboxItemContent) reads and writes them.
    val events = remember { mutableStateOf(emptyList<Event>()) }
    val analyzing = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    // Starts as true and keeps that value until the first loadInbox result replaces it.
    val hasKey = remember { mutableStateOf(true) }
    var loaded by remember { mutableStateOf(false) }   // 首次加载前不显示空状态，避免闪一下
    val scope = rememberCoroutineScope()

    // A new rev cancels any unfinished load and starts another. loaded becomes true only after the
    // first result arrives.
    LaunchedEffect(rev) {
        val (list, key) = withContext(Dispatchers.IO) { loadInbox() }
        events.value = list
        hasKey.value = key
        loaded = true
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is always the first item, including when there are no events.
        item {
            with(InboxItemContent(scope, analyzing, note, onOpenSettings, hasKey, events)) { invoke() }
        }
        // The empty placeholder needs both a finished load and an empty result.
        if (loaded && events.value.isEmpty()) {
            item { EmptyInbox() }
        }
        // Keying by id keeps each card's identity when others are removed. Ids must be unique,
        // because LazyColumn rejects duplicate keys.
        items(events.value, key = { it.id }) { ev ->
            PendingCard(
                ev,
                pinned = Core.settings.isPinned(ev.sourceChat),
                onConfirm = { confirm(scope, ev) },
                onEdit = { onOpenEvent(ev.id) },
                onDrop = { drop(scope, ev) },
            )
        }
    }
}

/**
 * Runs the extractor over the pending messages. Further taps are ignored while a run is going; the
 * note shows the outcome and Core.changed() reloads the inbox either way.
 */
internal fun analyzeInbox(scope: CoroutineScope, analyzing: MutableState<Boolean>, note: MutableState<String?>) {
    // Ignores further taps while an analysis coroutine is still running.
    if (analyzing.value) return
    scope.launch {
        analyzing.value = true
        note.value = null
        // analyzeResult turns any exception into a failed Result, so analyzing is always reset on
        // the next line.
        val result = withContext(Dispatchers.IO) { analyzeResult() }
        analyzing.value = false
        // On an ok result its note is shown as is, even if blank. On a not-ok result a blank
        // note becomes the retry message. A thrown exception shows its message, e.g.
        // "分析失败：timeout".
        note.value = result.fold(
            onSuccess = { r -> if (r.ok) r.note else r.note.ifBlank { "分析失败，稍后会自动重试" } },
            onFailure = { "分析失败：${it.message}" },
        )
        // Runs after both success and failure, so the inbox reloads either way.
        Core.changed()
    }
}

// Nothing changes locally: the card stays visible until a later load replaces events.
internal fun confirm(scope: CoroutineScope, event: Event) {
    scope.launch {
        withContext(Dispatchers.IO) { confirmEvent(event) }
        Core.changed()
    }
}

// Like confirm, but deletes the event; the card leaves only when the list is reloaded.
internal fun drop(scope: CoroutineScope, event: Event) {
    scope.launch {
        withContext(Dispatchers.IO) { deleteEvent(event) }
        Core.changed()
    }
}

@Composable
private fun EmptyInbox() {
    Text(
        "没有待确认的日程", Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
    )
}

/** 一条待确认日程卡片：标题/时间 + 置信度 + 元信息 + 来源 + 操作按钮。 */
@Composable
internal fun PendingCard(
    event: Event,
    pinned: Boolean,
    onConfirm: () -> Unit,
    onEdit: () -> Unit,
    onDrop: () -> Unit,
) {
    // Callers pass whether the event's source chat is whitelisted (Settings.isPinned).
    Card(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(event.title, style = MaterialTheme.typography.titleMedium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        TimeUtil.friendly(event.startAt, event.allDay),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The percentage is truncated, not rounded: 0.857 shows as 85%. The brand colour
                // is used only from 0.8 upward.
                Text(
                    "${(event.confidence * 100).toInt()}%",
                    style = MaterialTheme.typography.labelLarge,
                    color = if (event.confidence >= 0.8f) brand
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each non-blank field adds one entry, and entries are joined by three spaces. With
            // only a location the line is just the 📍 entry.
            if (event.location.isNotBlank() || event.people.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                val meta = buildList {
                    if (event.location.isNotBlank()) add("📍 ${event.location}")
                    if (event.people.isNotBlank()) add("👤 ${event.people}")
                }.joinToString("   ")
                Text(meta, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (event.note.isNotBlank()) {                       // 原文随卡片可见
                Spacer(Modifier.height(6.dp))
                Text("原文：${event.note}", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            // 来源 + 置顶小字
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Blank sourceApp or sourceChat values are left out. If both are blank the text is
                // empty, but the weighted Text still keeps the pinned label at the right edge.
                val src = listOfNotNull(
                    event.sourceApp.takeIf { it.isNotBlank() },
                    event.sourceChat.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                Text(src, modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (pinned) Text("置顶", style = MaterialTheme.typography.labelSmall, color = brand)
            }
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The buttons sit at the end of the row in the order drop, edit, confirm. Only
                // confirm is a filled Button.
                TextButton(onClick = onDrop) { DropLabel() }
                TextButton(onClick = onEdit) { EditLabel() }
                Button(onClick = onConfirm) { ConfirmLabel() }
            }
        }
    }
}
