package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Todo
import com.gartavan.secretary.ui.theme.warn

// 待回复列表顶部的汇总卡片；待回复功能关闭时给出去设置的入口。
@Composable
fun LazyItemScope.ReplyCard(items: MutableState<List<Todo>>, onOpenSettings: () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Reading items.value here makes the card recompose whenever the list state is
            // replaced. An empty list shows the no-pending text; a list of 3 items shows the count
            // line with 3.
            Text(if (items.value.isEmpty()) "没有待回复的私聊" else "${items.value.size} 个私聊还没回复", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "只统计私聊，群消息不算。回复完点「搞定」即可销账——微信不会把你发的消息推成通知，所以这个动作需要手动确认。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
            )
            if (!Core.settings.replyTodo) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("待回复功能已在设置里关闭", color = warn, style = MaterialTheme.typography.bodySmall)
                    // The button only invokes the caller's callback, so opening the settings
                    // screen is up to the caller.
                    TextButton(onClick = onOpenSettings) { Text("去开启") }
                }
            }
        }
    }
}
