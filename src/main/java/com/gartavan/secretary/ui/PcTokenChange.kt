/*
 * Text handler: each edit goes verbatim into pcToken for display, then into settings.pcToken, with
 * no trimming.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

class PcTokenChange(
    private val settings: Settings,
    private val pcToken: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        pcToken.value = it
        settings.pcToken = it
    }
}
