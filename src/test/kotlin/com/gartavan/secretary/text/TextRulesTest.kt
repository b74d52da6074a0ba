/*
 * Pins the behaviour of Normalizer, Heuristics, ChatKind and Fingerprint with literal inputs, as
 * plain JUnit tests without Robolectric.
 */
package com.gartavan.secretary.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The message rules that capture, sync and extraction rest on. */
class TextRulesTest {
    @Test fun normalizerCleans() {
        // The 【】 brackets leave a space, the zero-width space is dropped, and three full-width
        // exclamation marks become one ASCII '!'.
        assertEquals("通知 明天开会!", Normalizer.clean("【通知】\u200B明天开会！！！"))
        // Full-width digits, colon and letters become ASCII, the run of spaces shrinks to one, and
        // the trailing ideographic space is trimmed.
        assertEquals("12:30 在A座", Normalizer.clean("１２：３０   在Ａ座\u3000"))
        assertEquals("", Normalizer.clean("  \n "))
        // With maxLen 10, the twelve-character input comes back 11 long, one more than maxLen.
        assertEquals(11, Normalizer.clean("一二三四五六七八九十百千", maxLen = 10).length)
    }

    @Test fun heuristics() {
        assertTrue(Heuristics.looksEventful("明天下午3点开会"))
        assertTrue(Heuristics.looksEventful("报名截止别忘了"))
        assertFalse(Heuristics.looksEventful("好的"))
        assertFalse(Heuristics.looksEventful("哈哈哈今天好累"))
        assertTrue(Heuristics.isNoise("[图片]") && Heuristics.isNoise("收到") && Heuristics.isNoise("张三撤回了一条消息"))
        assertEquals("张三" to "明天14:30开会", Heuristics.splitSender("张三：明天14:30开会"))
        // A label such as 时间 before a colon is not taken as a sender.
        assertNull(Heuristics.splitSender("时间: 明天"))
        // The ASCII colon inside 14:30 does not split off a sender.
        assertNull(Heuristics.splitSender("明天14:30开会"))
        // The blank keyword matches nothing, while 客服 matches the chat name.
        assertTrue(Heuristics.isIgnored("京东客服", "", listOf("", "客服")))
        assertFalse(Heuristics.isIgnored("张三", "李四", listOf("")))
    }

    @Test fun chatKind() {
        assertTrue(ChatKind.looksGroup("项目组", listOf("张三", "李四"), "hi"))
        assertTrue(ChatKind.looksGroup("Ann", listOf("Bob"), "hi"))
        // The sender Anna does not make chat Ann a group, but Bob does.
        assertFalse(ChatKind.looksGroup("Ann", listOf("Anna"), "hi"))
        assertTrue(ChatKind.looksGroup("Ann", emptyList(), "Bob: 明天见"))
        assertTrue(ChatKind.looksLikeGroupName("家人群聊") && ChatKind.looksLikeGroupName("同学(25)"))
        assertFalse(ChatKind.looksLikeGroupName("张三"))
        assertTrue(ChatKind.isSelfText("  我：好") && ChatKind.isSelfSender(" Me "))
    }

    @Test fun fingerprintBucketsByMinute() {
        // Text and place are trimmed and time goes into minute buckets: 120_000 and 120_059 ms
        // both fall in minute 2, while 180_000 is minute 3.
        assertEquals(Fingerprint.of("开会 ", 120_000, "A座"), Fingerprint.of("开会", 120_059, " A座"))
        assertNotEquals(Fingerprint.of("开会", 120_000, "A座"), Fingerprint.of("开会", 180_000, "A座"))
        // sha1 returns lower-case hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Fingerprint.sha1("abc"))
    }
}
