/*
 * Renders the settings fields for an image-capable, OpenAI-compatible endpoint: a base URL, a
 * model name and a key. Each field reads its text from a MutableState owned by the caller. On
 * every keystroke it writes the new text both to that state and to Settings, so what is shown and
 * what is stored change together. A status line under the fields depends only on the key state, so
 * it updates as the user types.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Settings

internal class VisionFieldsContent(
    private val visionBase: MutableState<String>,
    private val s: Settings,
    private val visionModel: MutableState<String>,
    private val visionKey: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
      Text(text = "DeepSeek 的文本模型看不了图片。如果要让秘书读聊天里发的图片，\n在这里填一个支持图片的 OpenAI 兼容接口（例如硅基流动的 Qwen-VL）。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
      Spacer(modifier = Modifier.height(8.dp))
      // Setting the state first lets the field show the typed text on the next recomposition. The
      // Settings setter runs on each keystroke, not only on the final value.
      OutlinedTextField(value = visionBase.value, onValueChange = VisionBaseUrlChanged(s, visionBase), modifier = Modifier.fillMaxWidth(), label = {
          Text("OpenAI 兼容 Base URL", Modifier.padding(bottom = 4.dp))
      }, singleLine = true)
      Spacer(modifier = Modifier.height(8.dp))
      OutlinedTextField(value = visionModel.value, onValueChange = VisionModelChanged(s, visionModel), modifier = Modifier.fillMaxWidth(), label = {
          Text("视觉模型名", Modifier.padding(bottom = 4.dp))
      }, singleLine = true)
      Spacer(modifier = Modifier.height(8.dp))
      // The password transformation masks only what is displayed, so the state and Settings still
      // receive the plain text.
      OutlinedTextField(value = visionKey.value, onValueChange = VisionKeyChanged(s, visionKey), modifier = Modifier.fillMaxWidth(), label = {
          Text("Vision API Key（可空=沿用文本 Key）", Modifier.padding(bottom = 4.dp))
      }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
      Spacer(modifier = Modifier.height(6.dp))
      // isBlank treats a key made only of spaces as unset, so such a key still shows the
      // not-configured message.
      val text = if (visionKey.value.isBlank()) "未配置：聊天里发图片会提示读不了" else "已配置：图片会先转成文字再回答"
      // Highlight the status line once a vision key is set.
      val color = if (visionKey.value.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
      else MaterialTheme.colorScheme.primary
      Text(text = text, color = color, style = MaterialTheme.typography.bodySmall)
   }
}
