/*
 * Renders the settings fields for base_url, model and apiKey as one composable. Each text field
 * writes every keystroke into its own MutableState, which drives recomposition, and into the
 * matching Settings property. Below them, a connectivity test button is enabled from the testing
 * and apiKey states. Its click handler receives the shared scope and the testing and testResult
 * states, and a non-null testResult is shown beside the button.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.core.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 设置页字段区：base_url、model、apiKey 三个输入框，测试连通按钮与结果提示，
 * 以及 Key 的本机保存说明。
 */
internal class SettingsFields(
    private val settings: Settings,
    private val apiKey: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val model: MutableState<String>,
    private val testing: MutableState<Boolean>,
    private val testResult: MutableState<String?>,
    private val scope: CoroutineScope,
) {

    /**
     * Callers invoke an instance like a function inside composition, and the state values are read
     * here, so any change to them triggers recomposition.
     */
    @Composable
    operator fun invoke() {
        // base_url 实时保存到 settings.baseUrl
        OutlinedTextField(
            value = baseUrl.value,
            onValueChange = { s ->
                baseUrl.value = s
                settings.baseUrl = s
            },
            singleLine = true,
            label = { Text("base_url，如 https://api.openai.com/v1") },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // model 实时保存到 settings.model
        OutlinedTextField(
            value = model.value,
            onValueChange = { s ->
                model.value = s
                settings.model = s
            },
            singleLine = true,
            label = { Text("model") },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // apiKey 输入后实时保存到 settings.apiKey，输入时以密码方式显示
        OutlinedTextField(
            value = apiKey.value,
            onValueChange = { s ->
                apiKey.value = s
                settings.apiKey = s
            },
            singleLine = true,
            label = { Text("apiKey") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        // 测试连通：测试进行中或 apiKey 为空时不可点
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Blank means empty or whitespace only, so a key of spaces keeps the button disabled.
            // It is also disabled while testing is true, which stops a second test starting from
            // here mid-run.
            val canTest = !testing.value && apiKey.value.isNotBlank()
            // A new SettingsTestAction is built on every recomposition from the scope and the
            // testing and testResult states.
            TextButton(
                onClick = SettingsTestAction(scope, testing, testResult),
                enabled = canTest,
            ) {
                SettingsTestLabel(testing)
            }
            Spacer(Modifier.size(8.dp))
            // The value is read once into a local so the null check smart-casts it; null shows
            // nothing.
            val tr = testResult.value
            if (tr != null) {
                // Color depends only on the prefix: text starting with "连接正常" gets the primary
                // color, and any other result, even an empty string, gets the error color.
                Text(
                    tr,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (tr.startsWith("连接正常"))
                        MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
        }
        // Always shown, whether or not a key has been entered.
        Text(
            "Key 使用系统密钥库加密后保存在本机，不会上传到别处。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Test button label. */
@Composable
internal fun SettingsTestLabel(testing: MutableState<Boolean>) {
    Text(if (testing.value) "测试中…" else "测试连通")
}

/** 测试连通：AiClient.test makes one tiny model call; its text starts with "连接正常" on success. */
internal class SettingsTestAction(
    private val scope: CoroutineScope,
    private val testing: MutableState<Boolean>,
    private val testResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        testing.value = true
        scope.launch {
            testResult.value = Core.ai.test()
            testing.value = false
        }
    }
}
