/*
 * Runs Core.extractor.processPending over notable messages against StandInServer. It checks which
 * events come out confirmed or pending, that handled messages change state, and that a refused key
 * puts off the next try by twenty minutes. A second test pins down cleanTitle, which drops leading
 * list markers and keeps digits that belong to the title.
 */
package com.gartavan.secretary.ai

import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.StandInServer
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Extraction through the stand-in model: pending/confirmed events, TimeParser fallback, backoff on a refused key. */
@RunWith(RobolectricTestRunner::class)
class ExtractorTest {
    private lateinit var srv: StandInServer

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        srv = StandInServer().start()
        Core.install(ApplicationProvider.getApplicationContext())
        Core.settings.apply { baseUrl = "${srv.url}/v1"; apiKey = srv.key }
    }

    @After fun tearDown() = srv.stop()

    /**
     * Each message is inserted as notable and stamped with the current time; the returned ids are
     * used later to read back its state.
     */
    private fun add(text: String) = Core.messages.insert(
        Message(pkg = "com.tencent.mm", app = "微信", chat = "项目组", sender = "王五", raw = text, clean = text,
            ts = System.currentTimeMillis(), notable = true))

    @Test fun processPendingCreatesEventsAndBacksOffOnRefusedKey() = runBlocking {
        val ids = listOf(add("项目评审会 2030-05-06 14:00 在A302"), add("明天下午3点开组会"))
        val r = Core.extractor.processPending()
        assertTrue(r.note, r.ok)
        assertEquals(2, r.created)
        // Pending and upcoming events are merged into one map keyed by title, so either status can
        // be looked up.
        val byTitle = Core.events.pending().associateBy { it.title } +
            Core.events.upcoming(10, 0).associateBy { it.title }
        assertEquals("confirmed", byTitle.getValue("项目评审会 在A302").status)   // 0.9 ≥ threshold 0.8
        val tomorrow3pm = LocalDate.now().plusDays(1).atTime(15, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The second message has no explicit date, so its start comes from the TimeParser
        // fallback: tomorrow at 15:00 local time, left pending.
        byTitle.getValue("明天下午3点开组会").let { assertEquals("pending", it.status); assertEquals(tomorrow3pm, it.startAt) }
        // After the successful pass, both messages are expected to be in state 1.
        assertEquals(listOf(1, 1), Core.messages.byIds(ids).map { it.state })

        Core.settings.apiKey = "sk-wrong"
        val id = add("周五晚上聚餐")
        val before = System.currentTimeMillis()
        val fail = Core.extractor.processPending()
        assertFalse(fail.ok)
        assertTrue(fail.note, fail.note.contains("401"))
        val m = Core.messages.byIds(listOf(id)).single()
        // The failed message has one recorded attempt.
        assertEquals(1, m.attempts)
        // The retry time must fall 20 minutes (1,200,000 ms) after the failed pass, bounded by the
        // clock read before and after it.
        assertTrue(m.nextTry in before + 20 * 60_000L..System.currentTimeMillis() + 20 * 60_000L)
        assertEquals(0, Core.extractor.processPending().scanned)   // not due yet
    }

    @Test fun cleanTitleStripsOnlyListNumbering() {
        // "2025年会", "3号楼集合" and "3.5号前交表" begin with digits that are part of the title and must
        // stay unchanged. The markers "1. ", "2、", "3)" and "- " are removed, along with the
        // trailing 。.
        val titles = listOf("1. 开会。", "2、交报告", "3)体检", "- 6级考试", "2025年会", "3号楼集合", "3.5号前交表")
        assertEquals(listOf("开会", "交报告", "体检", "6级考试", "2025年会", "3号楼集合", "3.5号前交表"),
            titles.map { Core.extractor.cleanTitle(it) })
    }
}
