/*
 * Fetches update info from the configured URL and sets exactly one result. It offers the update
 * when the build is newer and has a download link, and otherwise sets a message.
 */
package com.gartavan.secretary.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.net.UpdateChecker

internal suspend fun checkForUpdate(
    settings: Settings,
    context: Context,
    updateInfo: MutableState<UpdateChecker.Info?>,
    updateMsg: MutableState<String?>,
    checkingUpdate: MutableState<Boolean>,
) {
    UpdateChecker.fetch(settings.updateUrl)
        .onSuccess { info ->
            val current = UpdateChecker.currentVersionCode(context)
            if (info.versionCode > current &&
                info.apkUrl.isNotBlank()
            ) {
                updateInfo.value = info
            } else {
                updateMsg.value = "已是最新版本"
            }
        }
        .onFailure { e -> updateMsg.value = "检查失败：${e.message}" }
    // This runs after both the success and failure branches, so the busy flag resets either way.
    checkingUpdate.value = false
}
