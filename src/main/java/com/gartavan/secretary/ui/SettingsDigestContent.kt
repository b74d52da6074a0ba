/*
 * Lays out the daily digest settings: a switch, an 8 dp gap, then a single-line field for the push
 * time. Each control shows the caller's MutableState and gets a change handler built from Settings
 * and that same state.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Settings

@Composable
fun SettingsDigestContent(
    digestEnabled: MutableState<Boolean>,
    settings: Settings,
    digestTime: MutableState<String>
) {
    SwitchRow("每日日程提醒", "每天早上推送今天要做什么", digestEnabled.value, DigestEnabledChanged(settings, digestEnabled))
    Spacer(Modifier.height(8.dp))
    // The field itself accepts any text, and the HH:mm label is only a hint.
    OutlinedTextField(value = digestTime.value, onValueChange = DigestTimeChanged(settings, digestTime), modifier = Modifier.fillMaxWidth(), label = { Text("推送时间（HH:mm）") }, singleLine = true)
}
