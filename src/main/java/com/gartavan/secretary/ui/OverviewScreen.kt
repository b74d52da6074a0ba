/*
 * The calendar's overview mode: the events from now on in one list, sorted by time or by priority
 * and filtered by a minimum priority. Tapping a row opens its action dialog (编辑 / 完成 / 取消日程 /
 * 删除); the back arrow or the back key returns to the calendar. The list reloads on every
 * Core.revision.
 */
package com.gartavan.secretary.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.Priority
import com.gartavan.secretary.util.TimeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun OverviewScreen(onOpenEvent: (Long) -> Unit, onBack: () -> Unit) {
    val rev by Core.revision.collectAsState()
    var events by remember { mutableStateOf<List<Event>>(emptyList()) }
    val byPriority = remember(calculation = SortByPriorityFactory)
    val minPriority = remember(calculation = MinPriorityFactory)
    val actionEvent = remember { mutableStateOf<Event?>(null) }
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onBack)

    LaunchedEffect(rev) { events = withContext(Dispatchers.IO) { Core.events.upcoming(200) } }

    // By time: all-day events first within the same start. By priority: highest first, then by time.
    val byTime = compareBy(StartAtSortKey).thenBy(NotAllDaySortKey)
    val shown = events.filter { it.priority >= minPriority.intValue }
        .sortedWith(if (byPriority.value) compareByDescending<Event> { it.priority }.then(byTime) else byTime)
    val rows = OverviewEventItem(shown) { actionEvent.value = it }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回日历") }
            Text("总览", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            FilterChip(byPriority.value, { byPriority.value = !byPriority.value }, { Text("按优先级") })
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Priority.all.forEach { p ->
                FilterChip(minPriority.intValue == p, { minPriority.intValue = p },
                    { Text(if (p == Priority.LOW) "全部" else "${Priority.label(p)}及以上") })
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (shown.isEmpty()) item {
                Text("从现在起没有安排", Modifier.padding(vertical = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            items(shown.size, key = { shown[it].id }) { with(rows) { Content(it) } }
        }
    }

    actionEvent.value?.let { e ->
        AlertDialog(
            onDismissRequest = { actionEvent.value = null },
            title = { Text(e.title) },
            text = { Text(TimeUtil.friendly(e.startAt, e.allDay)) },
            confirmButton = { TextButton(MarkDoneAction(scope, actionEvent, e)) { Text("完成") } },
            dismissButton = {
                Row {
                    TextButton({ actionEvent.value = null; onOpenEvent(e.id) }) { Text("编辑") }
                    TextButton(CancelEventAction(scope, actionEvent, e)) { Text("取消日程") }
                    TextButton(DeleteActionEventClick(scope, actionEvent, e)::onClick) { Text("删除") }
                }
            },
        )
    }
}

// One overview row: the event's day and time, title and place, and its priority.
@Composable
internal fun OverviewRow(e: Event, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(e.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOf(TimeUtil.friendly(e.startAt, e.allDay), e.location).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                Priority.label(e.priority), style = MaterialTheme.typography.labelMedium,
                color = if (e.priority >= Priority.IMPORTANT) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
