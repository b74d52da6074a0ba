/*
 * Blacklist field handler: each edit goes into blackText, redrawing the field, then unchanged into
 * settings.blacklist.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

class BlacklistChange(
    private val settings: Settings,
    private val blackText: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        blackText.value = it
        settings.blacklist = it
    }
}
