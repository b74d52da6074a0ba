/*
 * Drives the 待确认 tab with two pending events inserted directly and a StandInServer serving the
 * model. It confirms the earlier event and drops the other, checking that 确认 stores the status
 * confirmed while 忽略 deletes the row. It then inserts a notable message and runs 立即分析新消息,
 * expecting one new pending event that points back to that message.
 */
package com.gartavan.secretary.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gartavan.secretary.MainActivityRule
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** the 待确认 tab confirms and drops pending events and turns stored messages into new ones through the model. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    @get:Rule val rule = MainActivityRule()
    private val srv = StandInServer().start()

    @After fun tearDown() = srv.stop()

    /**
     * Polls for up to 15 seconds until the text's presence equals yes, so it can also wait for a
     * row to disappear.
     */
    private fun shown(text: String, yes: Boolean = true) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == yes }

    @Test fun confirmDropAndAnalyze() {
        AndroidKeyStoreStandIn.install()
        Core.settings.apply { baseUrl = "${srv.url}/v1"; apiKey = srv.key }
        val now = System.currentTimeMillis()
        val a = Core.events.insert(Event(title = "交实验报告", startAt = now + 86_400_000L))
        val b = Core.events.insert(Event(title = "社团聚餐", startAt = now + 2 * 86_400_000L))
        Core.changed()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("待确认").performClick()
        shown("共 2 条")
        // a is due in one day and b in two, so a is listed first.
        shown("交实验报告")                                     // the earlier one comes first

        // onFirst picks the 确认 on the top row, which is a's.
        rule.onAllNodesWithText("确认").onFirst().performClick()
        shown("交实验报告", false)
        shown("社团聚餐")
        rule.onNodeWithText("忽略").performClick()
        shown("没有待确认的日程")
        assertEquals("confirmed", Core.events.byId(a)?.status)
        // 忽略 deletes the event rather than changing its status.
        assertNull(Core.events.byId(b))

        val id = Core.messages.insert(Message(pkg = "com.tencent.mm", app = "微信", chat = "导师", sender = "导师",
            raw = "记得周报发我", clean = "记得周报发我", ts = now - 60_000L, notable = true))
        rule.onNodeWithText("立即分析新消息").performClick()
        shown("记得周报发我")
        // One message was analysed: one event added, none changed or cancelled.
        rule.onNodeWithText("分析了 1 条消息：新增 1，修改 0，取消 0").assertExists()
        rule.onNodeWithText("微信 · 导师").assertExists()
        // The single pending event carries the id of the inserted message as sourceMsgId.
        assertEquals(listOf(id), Core.events.pending().map { it.sourceMsgId })
    }
}
