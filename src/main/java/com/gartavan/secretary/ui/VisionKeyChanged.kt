/*
 * Handles edits to the vision apiKey, writing each string to state and then settings.visionKey,
 * with no blank check or trimming.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

import com.gartavan.secretary.core.Settings

/**
 * 视觉模型 apiKey 输入后写入状态，并实时保存到 settings.visionKey。
 */
private fun writeVisionKey(visionKey: MutableState<String>, s: String) { visionKey.value = s }

internal class VisionKeyChanged(
    private val settings: Settings,
    private val visionKey: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        writeVisionKey(visionKey, s)
        settings.visionKey = s
    }
}
