/*
 * Draws the automation settings: three switch rows and a confidence-threshold slider, separated by
 * dividers. Every control reads a MutableState passed in by the caller and writes back through a
 * small callback object. The switch callbacks save to Settings at once, while the slider splits
 * updating and saving between two callbacks.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Settings

internal class AutoRulesContent(
    private val autoExtract: MutableState<Boolean>,
    private val s: Settings,
    private val autoConfirm: MutableState<Boolean>,
    private val replyTodo: MutableState<Boolean>,
    private val threshold: MutableState<Float>,
) {
  @Composable
  operator fun invoke() {
      SwitchRow("新消息自动分析", "收到可能含安排的消息时，后台调用 AI 提取日程", autoExtract.value, AutoExtractChanged(s, autoExtract))
      HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
      SwitchRow("高置信度自动确认", "关闭后所有日程都先进入「待确认」", autoConfirm.value, AutoConfirmChanged(s, autoConfirm))
      HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
      SwitchRow("私聊未回复提醒", "私聊收到消息且没回复时，生成一条「待回复」", replyTodo.value, ReplyTodoChanged(s, replyTodo))
      HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
      // toInt truncates rather than rounds, so a state of 0.5 shows as 50%.
      Text("自动确认阈值：" + (threshold.value * 100).toInt() + "%", style = MaterialTheme.typography.bodyLarge)
      // Dragging only updates the state; the value is saved when the drag finishes.
      val onValueChange = remember { ConfidenceThresholdChanged(threshold) }
      // With steps = 8, the range 0.5 to 0.95 has ten stops 0.05 apart. A new save callback is
      // built on each recomposition, but it reads the state when called, so it saves the latest
      // value.
      Slider(value = threshold.value, onValueChange = onValueChange, valueRange = 0.5f..0.95f, steps = 8, onValueChangeFinished = ConfidenceThresholdSaved(s, threshold))
   }
}
