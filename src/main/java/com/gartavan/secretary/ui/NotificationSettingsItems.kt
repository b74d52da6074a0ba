/*
 * Renders two settings rows, each a text column beside a button that passes the caller's Context
 * to a helper; only the first row depends on listenerEnabled.
 */
package com.gartavan.secretary.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Emits rows and divider with no wrapping container, so the caller's layout decides how they
 * stack.
 */
@Composable
internal fun NotificationSettingsItems(listenerEnabled: Boolean, context: Context) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text the remaining width, pushing the button to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("通知使用权", style = MaterialTheme.typography.bodyLarge)
            // When listenerEnabled is false, the status line turns error-coloured and warns that
            // WeChat/QQ messages can't be read.
            Text(if (listenerEnabled) "已开启" else "未开启，秘书读不到微信/QQ 消息",
                color = if (listenerEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        // Only the label follows the flag; the click action is identical in both states.
        TextButton(onClick = { openNotificationListener(context) }) { Text(if (listenerEnabled) "更改" else "授权") }
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("后台运行", style = MaterialTheme.typography.bodyLarge)
            // This subtitle is fixed text with no state check.
            Text("把秘书加入电池优化白名单，避免息屏后被系统杀掉",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = { openBackgroundSettings(context) }) { Text("设置") }
    }
}

/** Opens the system page where notification access is granted. */
internal fun openNotificationListener(context: Context) {
    runCatching { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
}

/** Asks the system to exempt the app from battery optimisation (the manifest holds the permission). */
internal fun openBackgroundSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
        )
    }
}
