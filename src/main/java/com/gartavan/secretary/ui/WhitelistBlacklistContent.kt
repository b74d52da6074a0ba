/*
 * Lays out the whitelist and blacklist editors, each a multi-line field with an explanatory note,
 * separated by a 10 dp gap.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Settings

@Composable
fun WhitelistBlacklistContent(
    whiteText: MutableState<String>,
    settings: Settings,
    blackText: MutableState<String>
) {
    // Edits go through WhitelistChange, which sets whiteText and settings.whitelist to the raw
    // string, and no splitting by commas is done here.
    OutlinedTextField(value = whiteText.value, onValueChange = WhitelistChange(settings, whiteText), modifier = Modifier.fillMaxWidth(), label = { Text("白名单（逗号分隔）") }, minLines = 2)
    Text(text = "白名单里的聊天会置顶在消息、待回复、待确认列表最前面。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(10.dp))
    // The blacklist follows the same pattern: BlacklistChange stores the unparsed text in
    // blackText and settings.blacklist, so both hold the same string after an edit.
    OutlinedTextField(value = blackText.value, onValueChange = BlacklistChange(settings, blackText), modifier = Modifier.fillMaxWidth(), label = { Text("黑名单（逗号分隔）") }, minLines = 2)
    Text(text = "黑名单里的聊天完全跳过：不记录消息、不产生待回复、不参与问答。支持包含匹配，例如写「家人」会匹配「家人们」。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
