package com.gartavan.secretary.service

import android.app.Notification
import android.app.Person
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** chat notifications posted to the listener become cleaned messages and reply todos. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        Core.install(ApplicationProvider.getApplicationContext())
        Core.settings.apply { autoExtract = false; blacklist = "广告群"; ignoreKeywords = "客服" }
    }

    private fun sbn(chat: String, postTime: Long, vararg msgs: Triple<String, String, Long>): StatusBarNotification {
        val style = Notification.MessagingStyle(Person.Builder().setName("我").build()).setConversationTitle(chat)
        msgs.forEach { (sender, text, time) -> style.addMessage(text, time, Person.Builder().setName(sender).build()) }
        val n = Notification.Builder(ApplicationProvider.getApplicationContext(), "ch")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setStyle(style).build()
        // The chat name is the tag and postTime is the last argument; the first post uses the
        // first message's own time.
        return StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, chat, 10123, 0, n, Process.myUserHandle(), null, postTime)
    }

    @Test fun capturesCleansDedupesAndTracksReplies() {
        val svc = Robolectric.buildService(NotificationCaptureService::class.java).create().get()
        val now = System.currentTimeMillis()
        val first = Triple("张三", "明天下午３点在Ａ302开会！！！", now - 10 * 60_000)
        svc.onNotificationPosted(sbn("张三", first.third, first))
        // The conversation notification is updated 10 minutes later with one more message.
        val updated = sbn("张三", now, first, Triple("张三", "你到了吗", now - 60_000))
        // The update repeats the first message, so only 你到了吗 is new; the repeat must not be stored
        // twice.
        svc.onNotificationPosted(updated)
        svc.onNotificationPosted(sbn("项目群", now, Triple("甲", "周五交周报", now), Triple("乙", "收到", now)))
        // Dropped because the chat 广告群 is on the blacklist.
        svc.onNotificationPosted(sbn("广告群", now, Triple("丙", "明天大促", now)))
        // Dropped by the 客服 ignore keyword, which appears in both the chat and the sender.
        svc.onNotificationPosted(sbn("京东客服", now, Triple("京东客服", "您的快递明天到", now)))

        // Both lists are sorted by clean text, so storage order does not matter; the first message
        // comes back cleaned, with full-width digits and letters made ASCII and three full-width
        // exclamation marks turned into one '!'.
        val stored = Core.messages.recent(10).map { it.chat to it.clean }.sortedBy { it.second }
        assertEquals(listOf("张三" to "你到了吗", "项目群" to "周五交周报", "项目群" to "收到", "张三" to "明天下午3点在A302开会!")
            .sortedBy { it.second }, stored)
        // The stored time is the message's own time, ten minutes ago, not the post time of the
        // updated notification.
        assertEquals(first.third, Core.messages.recent(10).first { it.clean.startsWith("明天") }.ts)
        val todos = Core.todos.open(10)
        assertEquals(listOf("张三"), todos.map { it.chat })
        assertTrue(!todos.single().seen)

        svc.onNotificationRemoved(updated)
        assertTrue(Core.todos.open(10).single().seen)
    }
}
