/*
 * Stores a new digest time string in both state and Settings exactly as given, with no format
 * check here, then reschedules the daily digest.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.AppContextHolder
import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.service.Scheduler

internal class DigestTimeChanged(
    private val s: Settings,
    private val digestTime: MutableState<String>,
) : Function1<String, Unit> {
  override fun invoke(it: String) {
      digestTime.value = it
      s.digestTime = it
      // The daily digest alarm follows the new setting at once.
      Scheduler.scheduleAll(AppContextHolder.context)
  }
}
