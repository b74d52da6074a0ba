/*
 * Slider callback that only stores the new threshold in state and never touches Settings.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

internal class ConfidenceThresholdChanged(
    private val threshold: MutableState<Float>,
) : Function1<Float, Unit> {
  override fun invoke(value: Float) {
      threshold.value = value
  }
}
