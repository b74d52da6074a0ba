/*
 * Acts as the ignore-keyword field's (String) -> Unit handler, copying each edit unchanged into
 * the shown state and settings.ignoreKeywords.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

class IgnoreKeywordsChange(
    private val settings: Settings,
    private val ignoreText: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        ignoreText.value = it
        settings.ignoreKeywords = it
    }
}
