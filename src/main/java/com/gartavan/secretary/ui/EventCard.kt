/*
 * The event card of the calendar lists: title, time, place and category, with the priority when it
 * is not normal. A tap on the card opens the event; the trailing menu button asks for the actions.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.Priority
import com.gartavan.secretary.data.Status
import com.gartavan.secretary.util.TimeUtil

@Composable
internal fun EventCard(ev: Event, onOpen: () -> Unit, onAction: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(ev.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Blank parts are left out, e.g. "明天 09:00 · 教室 · 课程 · 待确认".
                val meta = listOf(
                    TimeUtil.friendly(ev.startAt, ev.allDay), ev.location, ev.category,
                    if (ev.priority != Priority.NORMAL) Priority.label(ev.priority) else "",
                    if (ev.status == Status.PENDING) "待确认" else "",
                ).filter { it.isNotBlank() }.joinToString(" · ")
                Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onAction) { Icon(Icons.Filled.MoreVert, contentDescription = "操作") }
        }
    }
}
