/*
 * Dismisses the update prompt by nulling its state, without opening any link.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.net.UpdateChecker

internal class DismissUpdateAction(
    private val updateInfo: MutableState<UpdateChecker.Info?>,
) : () -> Unit {
    override fun invoke() {
        updateInfo.value = null
    }
}
