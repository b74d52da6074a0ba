/*
 * Closes the clear-data confirmation by nulling its state, and clears nothing.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

internal class ClearDismissAction(
    private val confirmClear: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmClear.value = null
    }
}
