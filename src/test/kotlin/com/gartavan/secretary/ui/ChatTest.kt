/*
 * Exercises the 问答 tab against a StandInServer that serves both the chat and the vision endpoints.
 * It first checks the notice about a missing key, then sets the keys, calls Core.changed() and
 * waits for the notice to go. It asks a plain question, then one that creates an event, which it
 * checks in Core.events. Finally it attaches a text file and an image through the attach dialog
 * and checks that the replies quote the file's text and describe the image.
 */
package com.gartavan.secretary.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.gartavan.secretary.MainActivityRule
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.StandInServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** the 问答 tab asks the model, creates events through it, and reads text and image attachments. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = MainActivityRule()
    /**
     * Started when the test instance is built, so it is up before the test body runs; it is
     * stopped in tearDown.
     */
    private val srv = StandInServer().start()

    @After fun tearDown() = srv.stop()

    /**
     * Matches substrings, since the replies wrap the expected text in other words.
     */
    private fun seen(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ask(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    /** Picks a file through the attach dialog's button [kind] (图片/文件); waits for its chip. */
    private fun attach(kind: String, file: File) {
        rule.onNodeWithContentDescription("附加图片或文件").performClick()
        rule.onNodeWithText(kind).performClick()
        val sa = shadowOf(rule.activity)
        // Takes the picker intent that the activity started and answers it with RESULT_OK and the
        // file's URI.
        val req = sa.nextStartedActivityForResult
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        seen(kind)
    }

    @Test fun asksCreatesAndReadsAttachments() {
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("问答").performClick()
        seen("未配置 API Key，问答不可用")

        AndroidKeyStoreStandIn.install()
        Core.settings.apply {
            baseUrl = "${srv.url}/v1"; apiKey = srv.key; visionBaseUrl = "${srv.url}/v1"; visionKey = srv.key
        }
        Core.changed()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("未配置 API Key，问答不可用").fetchSemanticsNodes().isEmpty() }

        ask("你好")
        seen("收到：「你好」")
        ask("提醒我 2030-05-01 09:00 交论文")
        seen("好的，已创建「交论文」。")
        assertEquals(listOf("交论文"), Core.events.upcoming(10).map { it.title })

        val dir = rule.activity.cacheDir
        attach("文件", File(dir, "notes.txt").apply { writeText("会议纪要：周五交报告") })
        ask("总结一下")
        // The reply quotes the file's text, closing with the 」 quote mark.
        seen("会议纪要：周五交报告」")

        attach("图片", File(dir, "a.png").apply { writeBytes(ByteArray(42)) })
        ask("看图")
        // The reported size is the 42 bytes written; the type shown is image/jpeg although the
        // file is named .png.
        seen("这是一张 image/jpeg 图片，大小 42 字节。")
    }
}
