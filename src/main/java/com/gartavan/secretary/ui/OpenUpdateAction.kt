/*
 * Closes the update prompt, then opens the update's APK link in whatever app handles viewing it.
 */
package com.gartavan.secretary.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.gartavan.secretary.net.UpdateChecker

internal class OpenUpdateAction(
    private val updateInfo: MutableState<UpdateChecker.Info?>,
    private val context: Context,
    private val info: UpdateChecker.Info,
) : () -> Unit {
    override fun invoke() {
        updateInfo.value = null
        // Any launch failure, such as no app for the link, is swallowed, and the prompt stays
        // closed either way.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
            )
        }
    }
}
