package com.gartavan.secretary

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.gartavan.secretary.core.Core
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the app starts on its five tabs, with the first-run dialog and the settings overlay. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTabsWithFirstRunDialogAndSettings() {
        rule.onNodeWithText("稍后").performClick()
        rule.onAllNodesWithText("建议从你的日程开始").assertCountEquals(0)
        assertTrue(Core.settings.onboarded)
        listOf("待回复", "待确认", "消息", "问答").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("测试连通").assertExists()
        Espresso.pressBack()
        rule.onAllNodesWithText("测试连通").assertCountEquals(0)
        rule.onNodeWithContentDescription("新建日程").assertExists()
    }
}
