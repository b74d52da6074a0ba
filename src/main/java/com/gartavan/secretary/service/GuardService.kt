/*
 * Runs a long-lived foreground service that shows the assistant's status in a notification and
 * drives background upkeep. Creation and every TICK intent run the same cycle: extract pending
 * items, pull a sync if the interval has elapsed, purge old data, and rebuild the notification
 * text. A DIGEST intent posts the daily digest (Scheduler sets both alarms). All asynchronous work
 * runs on one scope that onDestroy cancels. Changes to Core.revision
 * also trigger a debounced notification refresh. Core must be installed before any step runs, so
 * onCreate does that first.
 */
package com.gartavan.secretary.service

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.util.TimeUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * 常驻前台服务——前台通知显示秘书状态,
 * 并负责处理待提取队列、按间隔同步和定期清理。
 */
class GuardService : Service() {

    companion object {
        const val ACTION_REFRESH = "com.gartavan.secretary.action.REFRESH"

        fun start(ctx: Context) {
            runCatching {
                val i = Intent(ctx, GuardService::class.java)
                // A service started this way must call startForeground soon, which onCreate does.
                // Any exception from the start call, such as a refused start, is swallowed.
                ctx.startForegroundService(i)
            }
        }
        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, GuardService::class.java)) }
        }
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        if (!Core.ready()) Core.install(this)
        Notify.ensureChannels(this)
        // The service goes foreground with placeholder text before the slower work starts.
        // refreshNotification later replaces the text.
        startForegroundCompat(Notify.guard(this, "正在启动…"))
        Scheduler.scheduleAll(this)
        // 通知使用权已开启时请求监听服务重新绑定
        tryRebindListener()
        observeChanges()
        runQueue()
        syncIfDue()
        housekeeping()
        refreshNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            Scheduler.TICK -> { runQueue(); syncIfDue(); housekeeping(); refreshNotification() }
            ACTION_REFRESH -> refreshNotification()
            Scheduler.DIGEST -> scope.launch(Dispatchers.IO) { runCatching { Scheduler.digest(this@GuardService) } }
            else -> refreshNotification()
        }
        // START_STICKY asks the system to recreate the service after it is killed. A restart can
        // pass a null intent, which falls into the else branch.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 被侧滑: onStartCommand已返回START_STICKY
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun startForegroundCompat(n: Notification) {
        // Android 14起声明前台服务类型(specialUse);
        // 失败时退回不带类型的调用,仍失败则不带前台通知继续运行,不让app崩溃。
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // Id 1001 is the same one refreshNotification posts with, so later updates replace
                // this foreground notification.
                startForeground(1001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(1001, n)
            }
        } catch (_: Throwable) {
            runCatching { startForeground(1001, n) }
        }
    }

    private fun observeChanges() {
        scope.launch {
            // collectLatest cancels the running delay when a new revision arrives. A burst of
            // changes less than 400 ms apart therefore causes one refresh.
            Core.revision.collectLatest {
                delay(400)
                refreshNotification()
            }
        }
    }

    fun refreshNotification() {
        scope.launch {
            val text = withContext(Dispatchers.IO) {
                runCatching {
                    val pending = Core.events.pendingCount()
                    val replies = Core.todos.countOpen()
                    val today = Core.messages.countToday(TimeUtil.startOfToday())
                    val listening = NotificationManagerCompat
                        .getEnabledListenerPackages(this@GuardService)
                        .contains(packageName)
                    // The first matching branch wins: missing listener access hides all counts.
                    // For example, pending 2 and replies 0 gives the schedule-confirmation line.
                    when {
                        !listening -> "通知使用权未开启，点开 App 按引导开启"
                        pending > 0 && replies > 0 -> "今日 ${today} 条消息 · ${pending} 待确认 · ${replies} 待回复"
                        replies > 0 -> "今日 ${today} 条消息 · ${replies} 个私聊待回复"
                        pending > 0 -> "今日 ${today} 条消息 · ${pending} 个日程待确认"
                        else -> "今日 ${today} 条消息 · 已就绪"
                    }
                }.getOrDefault("已就绪")
            }
            runCatching {
                NotificationManagerCompat.from(this@GuardService)
                    .notify(1001, Notify.guard(this@GuardService, text))
            }
        }
    }

    private fun syncIfDue() {
        val s = Core.settings
        if (!s.pcEnabled || !s.pcConfigured()) return
        // For example, pcIntervalMin 15 gives 900000 ms. If the last sync was 10 minutes ago, the
        // method returns without syncing.
        val interval = s.pcIntervalMin.toLong() * 60_000L
        if (System.currentTimeMillis() - s.pcLastSync < interval) return
        scope.launch {
            // A failed pull yields null and ends the coroutine quietly.
            val r = runCatching { Core.sync.pullAll() }.getOrNull() ?: return@launch
            if (r.added > 0) {
                // Newly pulled items go through extraction before the notification is rebuilt.
                runQueue()
                refreshNotification()
                Core.changed()
            }
        }
    }

    private fun runQueue() {
        if (!Core.settings.autoExtract) return
        scope.launch {
            runCatching { Core.extractor.processPending() }
            // Runs whether or not processing succeeded.
            Core.changed()
        }
    }

    private fun housekeeping() {
        scope.launch(Dispatchers.IO) {
            runCatching {
                // The clamp turns 0 into 1 and caps the value at 365. With 30 days, the cutoff is
                // now minus 2592000000 ms.
                val days = Core.settings.retentionDays.coerceIn(1, 365)
                val cutoff = System.currentTimeMillis() - days * 24L * 3600_000L
                Core.messages.purgeBefore(cutoff)
                // 已关闭的待办保留7天
                Core.todos.purgeClosed(System.currentTimeMillis() - 7L * 24 * 3600_000L)
            }
        }
    }

    private fun tryRebindListener() {
        runCatching {
            // A rebind is requested only when notification access is currently granted.
            val on = NotificationManagerCompat.getEnabledListenerPackages(this)
                .contains(packageName)
            if (on) {
                NotificationListenerService.requestRebind(
                    ComponentName(this, NotificationCaptureService::class.java)
                )
            }
        }
    }
}
