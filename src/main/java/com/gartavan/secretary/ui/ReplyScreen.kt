/*
 * Shows pending reply items as a scrolling list of cards, each with actions to open the source
 * app, mark it done, ignore it or block its chat. ReplyScreen reloads and sorts the list off the
 * main thread whenever Core.revision changes. Card buttons go to finish, to openChat or to a
 * confirmation dialog. Both helpers do their storage work on the IO dispatcher and then call
 * Core.changed() on the screen's scope. blockTarget is the only dialog state: a non-null value
 * shows the dialog, and every way out of it resets the value to null.
 */
package com.gartavan.secretary.ui

import android.content.Intent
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Todo
import com.gartavan.secretary.ui.theme.brand
import com.gartavan.secretary.ui.theme.warn
import com.gartavan.secretary.util.TimeUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReplyScreen(onOpenSettings: () -> Unit) {
    // rev is read only as the LaunchedEffect key, so each new revision value cancels any running
    // load and starts a fresh one.
    val rev by Core.revision.collectAsState()
    // State objects: the header card (ReplyCard.kt) and the block dialog's handlers take them.
    val todos = remember { mutableStateOf<List<Todo>>(emptyList()) }
    // loaded stays false until the first load finishes, so the empty state never flashes before
    // data arrives.
    var loaded by remember { mutableStateOf(false) }
    val blockTarget = remember { mutableStateOf<Todo?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    LaunchedEffect(rev) {
        // Only loadTodos runs on IO; sorting happens after the switch back. Newer lastTs comes
        // first, and ties go to the larger staleHours, so equal timestamps with 3 and 15 hours
        // list the 15 first.
        todos.value = withContext(Dispatchers.IO) { loadTodos() }
            .sortedWith(compareByDescending<Todo> { it.lastTs }.thenByDescending { it.staleHours })
        loaded = true
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { ReplyCard(todos, onOpenSettings) }
        if (loaded && todos.value.isEmpty()) item { ReplyEmptyState() }
        items(todos.value, key = { it.todoKey }) { t ->
            ReplyCard(
                t, t.pinned,
                onOpen = { openChat(scope, ctx, t) },
                onDone = { finish(scope, t, "done") },
                onIgnore = { finish(scope, t, "ignored") },
                onBlock = { blockTarget.value = t },
            )
        }
    }

    // Confirming blacklists the chat, ignores the todo and clears the target in the same click,
    // while dismissing or cancelling only clears it and blocks nothing.
    blockTarget.value?.let { t ->
        AlertDialog(
            onDismissRequest = ClearBlockTarget(blockTarget),
            title = { Text("把「${t.chat}」加入黑名单？") },
            text = { Text("以后这个聊天的通知都不再记录。") },
            confirmButton = { TextButton(BlacklistAndIgnore(t, blockTarget, scope)) { Text("加入黑名单") } },
            dismissButton = { TextButton(ClearBlockTarget(blockTarget)) { Text("取消") } },
        )
    }
}

/**
 * The cards pass "done" or "ignored" as status. Core.changed() runs only after the IO write
 * returns, so anything reacting to it sees the new status.
 */
internal fun finish(scope: CoroutineScope, t: Todo, status: String) {
    scope.launch {
        withContext(Dispatchers.IO) { setStatus(t, status) }
        Core.changed()
    }
}

/**
 * markSeen and Core.changed() always run before the launch attempt. If the package has no
 * launch intent, they still happen but nothing opens.
 */
internal fun openChat(scope: CoroutineScope, ctx: android.content.Context, t: Todo) {
    scope.launch {
        withContext(Dispatchers.IO) { markSeen(t) }
        Core.changed()
        // runCatching swallows any exception from the lookup or from startActivity, so a failed
        // launch never reaches the UI.
        runCatching {
            ctx.packageManager.getLaunchIntentForPackage(t.pkg)?.let {
                // NEW_TASK lets startActivity work when ctx is not an Activity context.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(it)
            }
        }
    }
}

@Composable
internal fun ReplyCard(
    t: Todo, pinned: Boolean,
    onOpen: () -> Unit, onDone: () -> Unit, onIgnore: () -> Unit, onBlock: () -> Unit,
) {
    // Twelve hours is the stale threshold: 12 counts as stale and 11 does not. It drives the warn
    // color on the time and meta lines and the hours note in meta.
    val stale = t.staleHours >= 12
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppBadge(t.app)
                Spacer(Modifier.size(8.dp))
                // The title falls back from chat to sender to a fixed placeholder, skipping blank
                // values.
                Text(
                    t.chat.ifBlank { t.sender }.ifBlank { "未知会话" },
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                if (pinned) Text("置顶", style = MaterialTheme.typography.labelSmall, color = brand,
                    modifier = Modifier.padding(end = 6.dp))
                Text(TimeUtil.ago(t.lastTs), style = MaterialTheme.typography.labelSmall,
                    color = if (stale) warn else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(8.dp))
            Text(t.snippet, style = MaterialTheme.typography.bodyMedium,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            // With sender "A", msgCount 3, seen true and staleHours 20, meta reads "A · 共 3 条 ·
            // 已打开过 · 拖了 20 小时". A msgCount of 1 or less adds no count.
            val meta = buildString {
                append(t.sender.ifBlank { t.chat })
                if (t.msgCount > 1) append(" · 共 ${t.msgCount} 条")
                if (t.seen) append(" · 已打开过")
                if (stale) append(" · 拖了 ${t.staleHours} 小时")
            }
            Text(meta, style = MaterialTheme.typography.labelSmall,
                color = if (stale) warn else MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onOpen) { Text("打开聊天") }
                TextButton(onBlock) { Text("屏蔽", color = MaterialTheme.colorScheme.error) }
                // The weighted spacer pushes the ignore and done buttons to the right end of the
                // row.
                Spacer(Modifier.weight(1f))
                TextButton(onIgnore) { Text("忽略") }
                Button(onDone) { Text("搞定") }
            }
        }
    }
}

@Composable
private fun ReplyEmptyState() {
    Text(
        "都回复完了", Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
    )
}
