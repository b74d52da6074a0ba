/*
 * Switch callback for the digest setting: it sets the shared state so the switch redraws, then
 * saves the same value through Settings and reschedules the daily digest.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.AppContextHolder
import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.service.Scheduler

internal class DigestEnabledChanged(
    private val s: Settings,
    private val digestEnabled: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
      digestEnabled.value = value
      s.digestEnabled = value
      // The daily digest alarm follows the new setting at once.
      Scheduler.scheduleAll(AppContextHolder.context)
  }
}
