/*
 * Cleans up typed retention text and saves it to settings, clamped to 1–365 days, whenever digits
 * remain.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

import com.gartavan.secretary.core.Settings

class RetentionChangeHandler(
    private val retention: MutableState<String>,
    private val settings: Settings,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Example: "4a00" becomes "400", which is saved as 365.
        retention.value = v.filter { it.isDigit() }.take(3)
        retention.value.toIntOrNull()?.let {
            settings.retentionDays = it.coerceIn(1, 365)
        }
    }
}
