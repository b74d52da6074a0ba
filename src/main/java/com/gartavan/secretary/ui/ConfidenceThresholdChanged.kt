/*
 * Slider callback that only stores the new threshold in state and never touches Settings.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

internal class ConfidenceThresholdChanged(
    private val thresholdDelegate: MutableState<Float>,
) : Function1<Float, Unit> {
  override fun invoke(p0: Float): Unit {
      var value: Float
      value = p0
      thresholdDelegate.value = value
  }
}
