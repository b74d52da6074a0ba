/*
 * Interval field handler that keeps the displayed text numeric and stores parsed values in
 * settings.pcIntervalMin.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

class PcIntervalChange(
    private val pcInterval: MutableState<String>,
    private val settings: Settings
) : (String) -> Unit {

    override fun invoke(it: String) {
        // Only digits are kept, at most three of them
        pcInterval.value = it.filter { c -> Character.isDigit(c) }.take(3)
        val intOrNull = pcInterval.value.toIntOrNull()
        // Input "4a07x" becomes "407" and saves 407, while an emptied field gives null, so
        // Settings keeps its previous value.
        if (intOrNull != null) {
            settings.pcIntervalMin = intOrNull
        }
    }
}
