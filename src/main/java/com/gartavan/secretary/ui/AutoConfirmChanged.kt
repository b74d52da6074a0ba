/*
 * Switch callback for high-confidence auto-confirm: it sets the state first so the switch redraws,
 * then saves the same value to Settings.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

internal class AutoConfirmChanged(
    private val s: Settings,
    private val autoConfirm: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
      autoConfirm.value = value
      s.autoConfirm = value
  }
}
