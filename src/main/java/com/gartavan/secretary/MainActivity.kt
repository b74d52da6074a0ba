/*
 * Hosts the Compose AppRoot after installing Core, creating notification channels, requesting
 * notification permission on API 33+ when not granted, and starting GuardService. On every resume,
 * once Core is ready, it signals a change and, if PC sync is enabled and configured, pulls all
 * items in the background.
 */
package com.gartavan.secretary

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.service.GuardService
import com.gartavan.secretary.service.Notify
import com.gartavan.secretary.ui.AppRoot
import com.gartavan.secretary.ui.theme.GartavanTheme

/**
 * 主界面：Compose 界面；回前台时补拉一次同步。
 */
class MainActivity : ComponentActivity() {

    // 通知权限（Android 13+）。拒绝也不影响主流程。
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 用户结果不阻塞：没权限通知不显示，但App照常跑*/ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Core.install(applicationContext)
        Notify.ensureChannels(this)
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // runCatching keeps a failed permission launch from stopping startup.
            if (!granted) runCatching { notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
        GuardService.start(this)     // 拉起常驻服务
        setContent { GartavanTheme { AppRoot() } }
    }

    override fun onResume() {
        super.onResume()
        // Nothing is refreshed or synced until Core.ready() is true.
        if (!Core.ready()) return
        Core.changed()
        // 回到前台拉一次同步
        syncNow()
    }

    private fun syncNow() {
        val s = Core.settings
        if (!s.pcEnabled || !s.pcConfigured()) return
        Core.background {
            // A failed pull gives null and ends the task without extraction or a change notice.
            val r = runCatching { Core.sync.pullAll() }.getOrNull() ?: return@background
            // Extraction runs only when the pull added items and autoExtract is on; its failure is
            // swallowed, and Core.changed() still follows.
            if (r.added > 0 && s.autoExtract) {
                // 后台处理同步过来的待提炼内容
                runCatching { Core.extractor.processPending() }
            }
            if (r.added > 0) Core.changed()
        }
    }
}
