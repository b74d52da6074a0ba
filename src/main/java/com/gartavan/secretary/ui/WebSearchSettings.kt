/*
 * Renders the web-search settings group. A switch reflects webEnabledState, a row of text buttons
 * picks a provider id held in searchProviderState, and a masked key field appears only while that
 * id is "tavily" or "bocha". Each control's handler is built from settings plus the state it
 * belongs to. Because these MutableState values are read here, changing any of them recomposes
 * this group, so the key field shows or hides as soon as the provider changes.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Settings

// 设置页里的「联网搜索」一组行：
//  - 「让秘书会上网」开关；
//  - 搜索方式选项：必应（免 Key）、DuckDuckGo、Tavily、博查；
//  - 选了 Tavily / 博查 才显示对应 Key 的输入框。

@Composable
fun WebSearchSettings(
    webEnabledState: MutableState<Boolean>,
    settings: Settings,
    searchProviderState: MutableState<String>,
    searchKeyState: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) lets the text column take all the width the switch leaves, which pushes the
        // switch to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("让秘书会上网", style = MaterialTheme.typography.bodyLarge)
            Text(
                "消息和资料库里都没有答案时，它可以去搜；搜完会注明来源",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The handler is rebuilt from settings and webEnabledState on every recomposition.
        Switch(checked = webEnabledState.value, onCheckedChange = onWebSwitchChanged(settings, webEnabledState))
    }

    // 搜索提供商选择：每项一个文字按钮，当前所选的会标出来
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.Start) {
        // The first item of each pair is the stored id, and the second is the label shown. If the
        // state holds an id not in this list, no button is marked and no key field shows.
        val options = listOf("bing" to "必应 · 免 Key", "duckduckgo" to "DuckDuckGo", "tavily" to "Tavily", "bocha" to "博查")
        options.forEach { (id, label) ->
            val selected = searchProviderState.value == id
            // Each button passes its own id, so clicking "Tavily" hands "tavily" to the handler.
            TextButton(onClick = onSearchProviderClicked(id, settings, searchProviderState)) {
                ProviderLabel(selected, label)
            }
        }
    }

    // 只有 Tavily / 博查 需要填 Key
    if (searchProviderState.value == "tavily" || searchProviderState.value == "bocha") {
        // The password transformation only masks what is drawn; searchKeyState still holds the
        // plain text.
        OutlinedTextField(
            value = searchKeyState.value,
            onValueChange = onSearchKeyChanged(settings, searchKeyState),
            label = { SearchKeyLabel(searchProviderState) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation()
        )
    }
    // This hint is always shown, whichever provider is selected.
    Text(
        "必应国内站不要 Key，一般能直连；DuckDuckGo 国内常连不上；Tavily / 博查更稳，但要自己申请 Key。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** Provider button label, in the primary colour and bold while selected. */
@Composable
internal fun ProviderLabel(selected: Boolean, label: String) {
    Text(
        label,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/** Key field label for the provider that needs one. */
@Composable
internal fun SearchKeyLabel(provider: MutableState<String>) {
    Text(if (provider.value == "bocha") "博查 API Key" else "Tavily API Key")
}

internal fun onWebSwitchChanged(settings: Settings, state: MutableState<Boolean>): (Boolean) -> Unit = {
    state.value = it
    settings.webSearchEnabled = it
}

internal fun onSearchProviderClicked(id: String, settings: Settings, state: MutableState<String>): () -> Unit = {
    state.value = id
    settings.searchProvider = id
}

// One key slot serves both Tavily and 博查.
internal fun onSearchKeyChanged(settings: Settings, state: MutableState<String>): (String) -> Unit = {
    state.value = it
    settings.searchKey = it
}
