/*
 * Toggle handler: each new Boolean goes into pcEnabled, redrawing the control, then into
 * settings.pcEnabled.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

class PcEnabledChange(
    private val settings: Settings,
    private val pcEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        pcEnabled.value = it
        settings.pcEnabled = it
    }
}
