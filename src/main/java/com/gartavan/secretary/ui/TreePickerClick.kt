/*
 * Click callback that starts the treePicker launcher; the result goes to the handler it was
 * registered with.
 */
package com.gartavan.secretary.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class TreePickerClick(
    private val treePicker: ManagedActivityResultLauncher<Uri?, Uri?>
) : Function0<Unit> {

    override fun invoke() {
        // A null input gives the picker no starting location.
        treePicker.launch(null)
    }
}
