/*
 * Small texts shared by the screens: button labels, dialog titles and the app chip of a message or
 * reply card.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun RowScope.DropLabel() = Text("忽略")
@Composable internal fun RowScope.EditLabel() = Text("编辑")
@Composable internal fun RowScope.ConfirmLabel() = Text("确认")
@Composable internal fun RowScope.SaveLabel() = Text("保存")
@Composable internal fun RowScope.DismissLabel() = Text("关闭")
@Composable internal fun RowScope.AnalyzeLabel(analyzing: Boolean) = Text(if (analyzing) "分析中…" else "分析")
@Composable internal fun EditTitle() = Text("补全消息")

// The app's display name (微信, QQ, TIM, 企业微信) as a small chip.
@Composable
internal fun AppBadge(app: String) {
    Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(
            app, Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.labelSmall,
        )
    }
}
