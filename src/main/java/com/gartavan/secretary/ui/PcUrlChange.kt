/*
 * Text handler: each edit is stored with no format check in pcUrl for display and in
 * settings.pcUrl.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

class PcUrlChange(
    private val settings: Settings,
    private val pcUrl: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        pcUrl.value = it
        settings.pcUrl = it
    }
}
