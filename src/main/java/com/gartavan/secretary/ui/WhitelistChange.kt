/*
 * Whitelist field handler: each edit goes into whiteText, so the field recomposes, then into
 * settings.whitelist unchanged.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

class WhitelistChange(
    private val settings: Settings,
    private val whiteText: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        whiteText.value = it
        settings.whitelist = it
    }
}
