/*
 * The inbox's header card (class) and one pending row (function).
 * The header is the card at the top of the inbox list. It shows a title, a hint line, a row with an
 * action button and either a settings link or an item count, and an optional note line. Every
 * value it shows is read from the MutableState fields passed to the constructor, so Compose
 * redraws the card when analyzing, hasKey, items or note changes. The button's click handler comes
 * from AnalyzeAction, which receives the same scope and state.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.ui.theme.brand

import kotlinx.coroutines.CoroutineScope

internal class InboxItemContent(
    val scope: CoroutineScope,
    val analyzing: MutableState<Boolean>,
    val note: MutableState<String?>,
    val onOpenSettings: () -> Unit,
    val hasKey: MutableState<Boolean>,
    val items: MutableState<List<Event>>,
) {
    /**
     * Declared as an extension on LazyItemScope so it can serve as an item body inside a lazy
     * list.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text("待确认", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    "AI 从消息里整理出的日程。确认后进入日程表，忽略则删除。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The button is disabled while analyzing is true or while hasKey is false, so
                    // a second run cannot start before the first ends, and no run can start
                    // without a key.
                    Button(
                        onClick = AnalyzeAction(scope, analyzing, note),
                        enabled = !analyzing.value && hasKey.value,
                    ) { AnalyzeButtonContent(analyzing) }
                    Spacer(Modifier.size(10.dp))
                    // With no key, the row offers onOpenSettings instead of the count. With a key,
                    // it shows items.value.size, for example "共 3 条" for three events.
                    if (!hasKey.value) {
                        TextButton(onClick = onOpenSettings) { Text("去设置填写 API Key") }
                    } else {
                        Text(
                            "共 ${items.value.size} 条",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Nothing is drawn when note is null. A message containing 失败 uses the error
                // color, and any other message uses brand.
                note.value?.let { msg ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        msg,
                        color = if (msg.contains("失败")) MaterialTheme.colorScheme.error else brand,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

// One row of the pending-events list in the inbox.
@Composable
internal fun LazyItemScope.InboxItemContent(
    items: List<Event>,
    index: Int,
    onOpenEvent: (id: Long) -> Unit,
    scope: CoroutineScope
) {
    // Throws if index falls outside items.
    val e = items[index]
    PendingCard(
        event = e,
        pinned = Core.settings.isPinned(e.sourceChat),
        onConfirm = { confirm(scope, e) },
        onEdit = remember(onOpenEvent, e) { { onOpenEvent(e.id) } },
        onDrop = { drop(scope, e) }
    )
}
