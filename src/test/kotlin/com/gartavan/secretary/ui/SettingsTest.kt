package com.gartavan.secretary.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.gartavan.secretary.MainActivityRule
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.LocalFolderDocumentsProvider
import com.gartavan.secretary.stubs.StandInServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** the settings screen's model, PC sync, update, library, clearing and persistence, from the gear. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = MainActivityRule()
    private val srv = StandInServer().start()

    @After fun tearDown() = srv.stop()

    private fun open() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.waitForIdle()
    }

    private fun seen(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Scrolls the node to the screen's middle. performScrollTo would spin: on the rule's test dispatcher
    // the scroll starts only when the test clock moves.
    private fun onScreen(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val node = rule.onNode(matcher)
        val list = rule.onNode(hasScrollAction() and hasAnyDescendant(matcher))
        val dy = node.fetchSemanticsNode().run { positionInRoot.y + size.height / 2 } - list.fetchSemanticsNode().boundsInRoot.center.y
        list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
        rule.mainClock.advanceTimeByFrame()   // starts the scroll, which the wait for idle runs to its end
        rule.waitForIdle()
        return node
    }

    private fun tap(text: String) = onScreen(hasText(text)).performClick()
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)
    private fun switch(title: String) = onScreen(isToggleable() and hasAnySibling(hasText(title)))

    /** Answers the next activity-result request (a picker) with uri. */
    private fun pick(button: String, uri: Uri) {
        tap(button)
        val sa = shadowOf(rule.activity)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun modelPcSyncAndUpdate() {
        AndroidKeyStoreStandIn.install()
        rule.onNodeWithText("稍后").performClick()
        open()
        type("base_url，如 https://api.openai.com/v1", "${srv.url}/v1")
        type("model", "stand-in")
        type("apiKey", srv.key)
        Core.settings.run { assertEquals(listOf("${srv.url}/v1", "stand-in", srv.key), listOf(baseUrl, model, apiKey)) }
        val prefs = rule.activity.getSharedPreferences("gartavan_settings", Context.MODE_PRIVATE).all.values
        assertTrue(prefs.none { it.toString().contains(srv.key) })
        tap("测试连通")
        seen("连接正常")

        srv.messages += JSONObject().put("app", "微信").put("pkg", "com.tencent.mm").put("chat", "张老师")
            .put("sender", "张老师").put("text", "论文初稿周五晚上10点前发我邮箱").put("ts", System.currentTimeMillis())
        type("电脑地址", srv.url)
        type("令牌", srv.token)
        tap("测试连接")
        seen("电脑端在线，共 1 条")
        tap("重新同步")
        seen("同步完成：新增 1 条")
        assertEquals(listOf("论文初稿周五晚上10点前发我邮箱"), Core.messages.recent().map { it.raw })

        type("apiKey", "sk-wrong")
        tap("测试连通")
        seen("连接失败")

        Core.settings.updateUrl = "${srv.url}/update.json"
        srv.versionCode = 7
        tap("检查更新")
        seen("新版本号 7")
        rule.onNodeWithText("下载").performClick()
        assertEquals("${srv.url}/download/secretary-7.apk", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test fun libraryClearAndPersist() {
        rule.onNodeWithText("稍后").performClick()
        val dir = rule.activity.cacheDir
        Core.messages.insert(Message(pkg = "com.tencent.mm", app = "微信", chat = "妈妈", sender = "妈妈", raw = "回家吃饭",
            clean = "回家吃饭", ts = System.currentTimeMillis(), notable = false))
        open()

        pick("选文件", Uri.fromFile(File(dir, "notes.txt").apply { writeText("周三上午上课") }))
        seen("notes.txt（1 段）")
        tap("固定")
        seen("★ notes.txt（1 段）")
        assertTrue(Core.library.docs().single().pinned)
        tap("移除")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("notes.txt（", substring = true).fetchSemanticsNodes().isEmpty() }

        val folder = File(dir, "课程").apply { mkdirs(); File(this, "a.md").writeText("# 作业\n周五交"); File(this, "b.txt").writeText("期末考试") }
        pick("选文件夹", LocalFolderDocumentsProvider.register("com.gartavan.secretary.test.docs", folder))
        seen("a.md（1 段）")
        seen("b.txt（1 段）")

        tap("清空消息")
        rule.onNodeWithText("清空消息？").assertExists()
        rule.onNodeWithText("清空").performClick()
        rule.waitUntil(5_000) { Core.messages.recent().isEmpty() }

        switch("从电脑端同步消息").performClick()
        switch("问答时检索资料库").performClick()
        type("消息保留（天）", "60")
        rule.onNodeWithContentDescription("返回").performClick()
        open()
        switch("从电脑端同步消息").assertIsOn()
        switch("问答时检索资料库").assertIsOff()
        rule.onNodeWithText("60").assertExists()
    }
}
