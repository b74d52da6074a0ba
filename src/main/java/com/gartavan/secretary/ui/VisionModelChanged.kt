/*
 * As a (String) -> Unit, it can be passed straight to onValueChange, and it stores text in state,
 * then settings.visionModel.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

import com.gartavan.secretary.core.Settings

/**
 * 视觉模型 model 输入后写入状态，并实时保存到 settings.visionModel。
 */
private fun writeVisionModel(visionModel: MutableState<String>, s: String) { visionModel.value = s }

internal class VisionModelChanged(
    private val settings: Settings,
    private val visionModel: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        writeVisionModel(visionModel, s)
        settings.visionModel = s
    }
}
