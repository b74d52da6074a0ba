/*
 * Handles edits to the vision model base_url, storing each string in the given MutableState and
 * then saving it to settings.visionBaseUrl.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

import com.gartavan.secretary.core.Settings

/**
 * 视觉模型 base_url 输入后写入状态，并实时保存到 settings.visionBaseUrl。
 */
private fun writeVisionBaseUrl(visionBaseUrl: MutableState<String>, s: String) { visionBaseUrl.value = s }

internal class VisionBaseUrlChanged(
    private val settings: Settings,
    private val visionBaseUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        writeVisionBaseUrl(visionBaseUrl, s)
        settings.visionBaseUrl = s
    }
}
