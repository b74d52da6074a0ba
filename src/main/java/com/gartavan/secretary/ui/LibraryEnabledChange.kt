/*
 * Switch callback that copies each toggle into both the on-screen state and
 * Settings.libraryEnabled.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

import com.gartavan.secretary.core.Settings

internal class LibraryEnabledChange(
    private val s: Settings,
    private val libEnabled: MutableState<Boolean>
) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {
        // The UI state and the Settings field always receive the same value, with the UI state set
        // first.
        libEnabled.value = enabled
        s.libraryEnabled = enabled
    }
}
