package com.gartavan.secretary.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gartavan.secretary.MainActivityRule
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Db
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** the 待回复 tab opens the chat app, closes todos with 搞定 / 忽略 and blacklists a chat with 屏蔽. */
@RunWith(RobolectricTestRunner::class)
class ReplyTest {
    @get:Rule val rule = MainActivityRule()

    private fun shown(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun openDoneIgnoreAndBlock() {
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        shadowOf(rule.activity.packageManager).apply {
            addActivityIfNotPresent(wechat)
            addIntentFilterForActivity(wechat, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val now = System.currentTimeMillis()
        listOf("李四", "王五", "赵六").forEachIndexed { i, chat ->
            Core.todos.upsertReply("com.tencent.mm", "微信", chat, chat, "在吗？", i + 1L, now - (i + 1) * 3_600_000L)
        }
        Core.changed()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("待回复").performClick()
        shown("3 个私聊还没回复")

        rule.onAllNodesWithText("打开聊天").onFirst().performClick()     // the newest, 李四
        shown("李四 · 已打开过")
        // the chat app's start (the permission request may have been started first)
        val started = mutableListOf<ComponentName?>()
        rule.waitUntil(15_000) { started += generateSequence { shadowOf(rule.activity).nextStartedActivity }.map { it.component }; wechat in started }
        rule.onAllNodesWithText("搞定").onFirst().performClick()
        shown("2 个私聊还没回复")
        rule.onAllNodesWithText("忽略").onFirst().performClick()
        shown("1 个私聊还没回复")
        rule.onNodeWithText("屏蔽").performClick()
        rule.onNodeWithText("把「赵六」加入黑名单？").assertExists()
        rule.onNodeWithText("加入黑名单").performClick()
        shown("都回复完了")
        assertEquals(listOf("赵六"), Core.settings.blackList())
        val rows = Db(rule.activity).use { db ->
            db.readableDatabase.rawQuery("SELECT chat, status FROM todos ORDER BY id", null)
                .use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)}=${c.getString(1)}" else null }.toList() }
        }
        assertEquals(listOf("李四=done", "王五=ignored", "赵六=ignored"), rows)
    }
}
