/*
 * Writes whatever threshold the state holds at call time to Settings. It takes no argument, so the
 * state must already hold the value to save.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

/** Persists the threshold once the slider drag ends. */
internal class ConfidenceThresholdSaved(
    private val s: Settings,
    private val threshold: MutableState<Float>,
) : Function0<Unit> {
  override fun invoke() {
      s.confidenceThreshold = threshold.value
  }
}
