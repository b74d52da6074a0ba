package com.gartavan.secretary.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class FilePickerClick(
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>
) : Function0<Unit> {

    override fun invoke() {
        filePicker.launch("*/*")
    }
}
