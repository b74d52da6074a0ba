/*
 * Starts GuardService with a Scheduler.TICK intent against a StandInServer that serves both the
 * model API (baseUrl, apiKey) and the PC collector. It checks the status notification with id
 * 1001, the pulled cursor, the purge of a 40-day-old message, the extracted events and the
 * repeating alarms. It then sends a DIGEST intent and looks for the digest notification, and
 * finally disables the digest and reschedules. Results are awaited through waitFor rather than
 * asserted at once.
 */
package com.gartavan.secretary.service

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.StandInServer
import com.gartavan.secretary.util.TimeUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** the guard service's TICK (sync, extraction, purge, status notification), its alarms and the daily digest. */
@RunWith(RobolectricTestRunner::class)
class GuardTest {
    private lateinit var srv: StandInServer
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use takes the shadow of the NotificationManager afresh.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        srv = StandInServer().start()
        Core.install(app)
        Core.settings.apply {
            baseUrl = "${srv.url}/v1"; apiKey = srv.key; pcEnabled = true; pcUrl = srv.url; pcToken = srv.token
        }
        // Lists NotificationCaptureService in the enabled_notification_listeners secure setting
        // before the service is started.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationCaptureService::class.java).flattenToString())
    }

    @After fun tearDown() = srv.stop()

    /**
     * Polls cond for up to 15 seconds, idling the main looper and sleeping 50 ms between tries so
     * work posted to the main thread can run; on timeout, the message shows the current text of
     * notification 1001.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what (${text(nm.getNotification(1001))})" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }

    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test fun tickSyncsExtractsPurgesAndReports() {
        // 40 days old, so the TICK's purge is expected to delete it.
        val old = Core.messages.insert(Message(pkg = "com.tencent.mm", app = "微信", chat = "旧群", sender = "甲",
            raw = "旧消息", clean = "旧消息", ts = System.currentTimeMillis() - 40 * 86_400_000L, notable = false))
        listOf("项目评审会 2030-05-06 14:00 在A302", "明天下午3点开会").forEach {
            srv.messages += JSONObject().put("app", "微信").put("chat", "张三").put("sender", "张三").put("text", it)
        }
        val controller = Robolectric.buildService(GuardService::class.java, Intent(Scheduler.TICK)).create().startCommand(0, 1)
        // Two messages today, one event to confirm and one chat awaiting a reply.
        waitFor("status") { text(nm.getNotification(1001)) == "今日 2 条消息 · 1 待确认 · 1 待回复" }
        assertEquals(2L, Core.settings.pcCursor)
        assertEquals(emptyList<Message>(), Core.messages.byIds(listOf(old)))
        assertEquals(2, Core.events.upcoming(10).size)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // TICK repeats every fifteen minutes and DIGEST daily, keyed by the action saved in each
        // PendingIntent.
        assertEquals(mapOf(Scheduler.TICK to AlarmManager.INTERVAL_FIFTEEN_MINUTES, Scheduler.DIGEST to AlarmManager.INTERVAL_DAY),
            alarms.associate { shadowOf(it.operation).savedIntent.action to it.intervalMs })

        // Confirmed and one hour after midnight today, so the digest line reads 01:00 晨跑.
        Core.events.insert(Event(title = "晨跑", startAt = TimeUtil.startOfToday() + 3_600_000L, status = "confirmed"))
        // Calls onStartCommand on the same service instance, with start id 2.
        controller.get().onStartCommand(Intent(Scheduler.DIGEST), 0, 2)
        waitFor("digest") { nm.allNotifications.any { text(it) == "01:00 晨跑" } }

        Core.settings.digestEnabled = false
        Scheduler.scheduleAll(app)
        // With digestEnabled false, scheduleAll leaves only the TICK alarm.
        assertEquals(listOf(Scheduler.TICK), shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.action })
        controller.destroy()
    }
}
