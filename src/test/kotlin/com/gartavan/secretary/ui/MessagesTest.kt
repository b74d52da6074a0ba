package com.gartavan.secretary.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.gartavan.secretary.MainActivityRule
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** the 消息 tab's search and chips, 分析 on one message, the group switch and 补全 with its save. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val rule = MainActivityRule()
    private val srv = StandInServer().start()

    @After fun tearDown() = srv.stop()

    private fun shown(text: String, yes: Boolean = true, part: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty() == yes
    }

    // The day header counts the listed messages; the first card is the newest of them.
    private fun lists(count: Int, first: String) { shown("· $count 条", part = true); shown(first) }

    @Test fun searchFilterAnalyzeAndComplete() {
        AndroidKeyStoreStandIn.install()
        Core.settings.apply { baseUrl = "${srv.url}/v1"; apiKey = srv.key }
        val now = System.currentTimeMillis()
        val w = Core.messages.insert(Message(pkg = "com.tencent.mm", app = "微信", chat = "张三", sender = "张三",
            raw = "明天去图书馆还书", clean = "明天去图书馆还书", ts = now - 60_000L, notable = true))
        Core.messages.insert(Message(pkg = "com.tencent.mobileqq", app = "QQ", chat = "篮球群", sender = "老王",
            raw = "周末打球吗", clean = "周末打球吗", ts = now - 120_000L, notable = true, state = 1))
        Core.changed()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("消息").performClick()
        lists(2, "明天去图书馆还书")
        rule.onAllNodesWithText("微信").onFirst().performClick()   // the chip comes before the cards' app badges
        lists(1, "明天去图书馆还书")
        rule.onAllNodesWithText("QQ").onFirst().performClick()
        lists(1, "周末打球吗")
        rule.onNodeWithText("未分析").performClick()
        lists(1, "明天去图书馆还书")
        rule.onNodeWithText("全部").performClick()
        lists(2, "明天去图书馆还书")
        rule.onNode(hasSetTextAction()).performTextReplacement("打球")
        lists(1, "周末打球吗")
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        lists(2, "明天去图书馆还书")

        rule.onNodeWithText("明天去图书馆还书").performClick()
        rule.onNodeWithText("分析").performClick()
        rule.waitUntil(15_000) { Core.events.pending().any { it.sourceMsgId == w } }
        shown("这是群聊", false)

        rule.onNodeWithText("明天去图书馆还书").performClick()
        rule.onNodeWithText("群消息不该生成待回复").assertExists()
        rule.onNode(isToggleable()).performClick()
        shown("群聊不会生成「待回复」")
        rule.waitUntil(5_000) { Core.settings.chatKindOverride("com.tencent.mm", "张三") == true }

        rule.onNodeWithText("编辑").performClick()
        rule.onNode(hasSetTextAction() and hasText("明天去图书馆还书")).performTextReplacement("明天下午去图书馆还书，带上借书证")
        rule.onNodeWithText("保存").performClick()
        shown("明天下午去图书馆还书，带上借书证")
        assertEquals("明天下午去图书馆还书，带上借书证", Core.messages.byIds(listOf(w)).single().clean)
        rule.waitUntil(15_000) { Core.events.pending().count { it.sourceMsgId == w } == 2 }   // analysed again
    }
}
