/*
 * Renders the retention-days field and four clear buttons that all share one confirmClear state.
 * Typed text goes through RetentionChangeHandler, which updates the retention text and writes
 * Settings. Each button only sets confirmClear to a category key, and nothing is deleted here. The
 * caller owns the state holders and the Settings instance.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.gartavan.secretary.core.Settings

@Composable
internal fun RetentionSection(retention: MutableState<String>, settings: Settings, confirmClear: MutableState<String?>) {
    // A new handler is built on every recomposition. That costs nothing extra because it keeps no
    // state beyond the holders passed in.
    OutlinedTextField(
        value = retention.value,
        onValueChange = RetentionChangeHandler(retention = retention, settings = settings),
        label = { Text("消息保留（天）") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // This is static hint text only. The 1–365 clamp is applied in RetentionChangeHandler, not
    // here.
    Text(
        "消息只保存在本机；超过保留天数的会自动清理。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // remember keeps one action instance across recompositions, so the button gets a stable
        // callback. That instance captures the first confirmClear holder, so a different holder
        // passed later is not picked up.
        TextButton(
            onClick = remember { ClearMessagesAction(confirmClear = confirmClear) },
        ) {
            Text("清空消息")
        }
        TextButton(
            onClick = remember { ClearEventsAction(confirmClear = confirmClear) },
        ) {
            Text("清空事件")
        }
        TextButton(
            onClick = remember { ClearChatsAction(confirmClear = confirmClear) },
        ) {
            Text("清空聊天")
        }
        TextButton(
            onClick = remember { ClearTodosAction(confirmClear = confirmClear) },
        ) {
            Text("清空待办")
        }
    }
}
