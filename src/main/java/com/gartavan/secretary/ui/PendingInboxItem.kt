/*
 * Shows a tappable card saying how many AI-extracted schedule entries are waiting for
 * confirmation, and hands any tap on it to onOpenInbox. The count is read from pendingTotal.value
 * during composition, so a change to that state recomposes the card with the new number. A warning
 * icon, a flexible text column and a trailing action label sit in one vertically centred row.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.gartavan.secretary.ui.theme.warn

/**
 * As a LazyItemScope extension, this can only be called from inside a lazy list item's content.
 */
@Composable
fun LazyItemScope.PendingInboxItem(onOpenInbox: () -> Unit, pendingTotal: MutableState<Int>) {
    // clip comes before clickable, so the ripple stays within the 14dp rounded corners, and the
    // whole card is one tap target.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable { onOpenInbox() },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.WarningAmber,
                contentDescription = null,
                tint = warn,
            )
            Spacer(Modifier.size(10.dp))
            // weight(1f) gives this column all leftover width, so long text wraps instead of
            // pushing the action label out of the row.
            Column(modifier = Modifier.weight(1f)) {
                // Reading .value here subscribes this composition to the state. For example, a
                // value of 3 renders "3 个日程待确认".
                Text(
                    "${pendingTotal.value} 个日程待确认",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "AI 从消息里整理出来的，确认后才会出现在日程表",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // This label has no click handler of its own; taps on it reach the card's clickable.
            Text(
                "去处理",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
