package com.gartavan.secretary

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.Message
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** the app starts on its five tabs, with badges, the first-run dialog and the settings overlay. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = MainActivityRule()

    @Test fun startsOnTabsWithFirstRunDialogAndSettings() {
        val now = System.currentTimeMillis()
        Core.todos.upsertReply("com.tencent.mm", "微信", "张三", "张三", "在吗", 1, now)
        // Events start one and two days from now, since 86_400_000 ms is a day, so both lie in the
        // future.
        repeat(2) { Core.events.insert(Event(title = "评审$it", startAt = now + 86_400_000L * (it + 1))) }
        repeat(3) { Core.messages.insert(Message(pkg = "com.tencent.mm", app = "微信", chat = "群", sender = "李四", raw = "你好$it", clean = "你好$it", ts = now, notable = false)) }
        // The rows go straight into the stores, and the test calls Core.changed so the screens
        // pick them up.
        Core.changed()
        // badges: open reply todos, pending events, today's messages (the badge sits beside the tab's label)
        mapOf("待回复" to "1", "待确认" to "2", "消息" to "3").forEach { (tab, n) ->
            val badge = hasText(n) and hasAnyAncestor(hasClickAction() and hasAnyDescendant(hasText(tab)))
            // Badges appear after loading, so each one is polled for up to five seconds. The
            // unmerged tree is searched because the badge text sits inside the clickable tab,
            // whose semantics would otherwise merge it away.
            rule.waitUntil(5_000) { rule.onAllNodes(badge, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
        // Tapping 稍后 dismisses the first-run dialog; the next lines check that its text is gone
        // and that onboarding is saved.
        rule.onNodeWithText("稍后").performClick()
        rule.onAllNodesWithText("建议从你的日程开始").assertCountEquals(0)
        assertTrue(Core.settings.onboarded)
        listOf("待回复", "待确认", "消息", "问答").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("测试连通").assertExists()
        // Back must close only the overlay, so the new-event button of the main screen is still
        // there afterwards.
        Espresso.pressBack()
        rule.onAllNodesWithText("测试连通").assertCountEquals(0)
        rule.onNodeWithContentDescription("新建日程").assertExists()
    }
}
