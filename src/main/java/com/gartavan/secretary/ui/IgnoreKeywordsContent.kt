/*
 * Shows an editable ignore-keyword list with a hint beneath it. The field displays ignoreText and
 * hands every edit to IgnoreKeywordsChange, which copies the raw string into both that state and
 * settings.ignoreKeywords, so no splitting on commas happens here.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.gartavan.secretary.core.Settings

@Composable
fun IgnoreKeywordsContent(
    ignoreText: MutableState<String>,
    settings: Settings
) {
    OutlinedTextField(value = ignoreText.value, onValueChange = IgnoreKeywordsChange(settings, ignoreText), modifier = Modifier.fillMaxWidth(), label = { Text("忽略关键词（逗号分隔）") }, minLines = 2)
    Text(text = "命中关键词的群名或发送人会被跳过，例如：广告,接龙,拼单", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
