/*
 * Switch callback for automatic message analysis: it copies the new value into the shared state,
 * then saves it through Settings.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

internal class AutoExtractChanged(
    private val s: Settings,
    private val autoExtract: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
      autoExtract.value = value
      s.autoExtract = value
  }
}
