/*
 * Runs the assistant against StandInServer, whose canned replies fix the exact answer strings
 * asserted here. setUp installs AndroidKeyStoreStandIn before Core.install and before any key is
 * written, then points the chat and search settings at the server; tearDown stops it. The tests
 * cover event tools, library lookup, web search for each provider, page reading, the connection
 * check and image description, including the errors for wrong keys.
 */
package com.gartavan.secretary.ai

import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Db
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.StandInServer
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** the assistant's tool loop through the stand-in model, and the model calls the screens use. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private lateinit var srv: StandInServer

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        srv = StandInServer().start()
        Core.install(ApplicationProvider.getApplicationContext())
        Core.settings.apply { baseUrl = "${srv.url}/v1"; apiKey = srv.key; searchUrl = srv.url; searchKey = srv.key }
    }

    @After fun tearDown() = srv.stop()

    @Test fun eventAndLibraryTools() = runBlocking {
        // The revision is read first so the test can prove that creating an event through the
        // assistant bumps it.
        val rev = Core.revision.value
        assertEquals("好的，已创建「交论文」。", Core.assistant.ask("提醒我 2030-05-01 09:00 交论文"))
        assertTrue(Core.revision.value > rev)
        // The expected start is 2030-05-01 09:00 in the device time zone, converted to epoch
        // milliseconds to match startAt.
        val at = LocalDateTime.of(2030, 5, 1, 9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(listOf("交论文"), Core.events.upcoming(10).filter { it.startAt == at }.map { it.title })
        // from = to = that day finds the day's events
        assertEquals("好的，找到 1 个日程：交论文。", Core.assistant.ask("2030-05-01 有什么安排"))
        // an update whose end falls before the start is refused, as in create
        val id = Core.events.upcoming(10).first { it.startAt == at }.id
        // Tools.run is called directly with JSON arguments. The end of 08:00 precedes the 09:00
        // start, so the tool returns an error message and endAt stays null.
        val r = Tools.run("update_event", """{"id":$id,"end":"2030-05-01 08:00"}""", Core.events, Core.library)
        assertTrue(r, r.contains("结束时间早于开始时间"))
        assertEquals(null, Core.events.byId(id)!!.endAt)

        // Rows are written straight into lib_docs and lib_chunks with a fixed id of 7, so the
        // library question is answered without going through ingestion.
        Db(ApplicationProvider.getApplicationContext()).writableDatabase.apply {
            execSQL("INSERT INTO lib_docs(id, name, dkey, added_at) VALUES (7, '报销指南.txt', 'k7', 0)")
            execSQL("INSERT INTO lib_chunks(doc_id, text) VALUES (7, '报销流程：先在系统里填单，再把发票交到财务处。')")
        }
        assertEquals("好的，资料里找到 1 段，出自 报销指南.txt。", Core.assistant.ask("资料：报销流程"))
    }

    @Test fun webSearchAndFetchForEachProvider() = runBlocking {
        // Each provider is set in turn and must give the same answer and the same two result URLs.
        // p is passed as the assertion message, so a failure names the provider.
        for (p in listOf("bing", "duckduckgo", "tavily", "bocha")) {
            Core.settings.searchProvider = p
            assertEquals(p, "好的，网上找到 2 条：英语六级考试报名通知、图书馆开放时间调整。", Core.assistant.ask("上网搜索六级考试报名"))
            assertEquals(p, listOf("${srv.url}/pages/cet6.html", "${srv.url}/pages/library-hours.html"),
                Core.web.search("六级考试报名", 5).map { it.url })
        }
        val read = Core.assistant.ask("看看 ${srv.url}/pages/weather.html")
        assertTrue(read, read.startsWith("好的，读到网页") && read.contains("本周天气预报"))
        // With a wrong search key, the failure comes back inside the assistant's answer rather
        // than as an exception.
        Core.settings.searchKey = "wrong"
        assertTrue(Core.assistant.ask("上网搜索天气").contains("没办成：搜索密钥不对"))
    }

    @Test fun connectionCheckAndImageToText() = runBlocking {
        // The vision endpoint is set so describeImage reaches the server, whose reply echoes the
        // MIME type and the ten-byte size.
        Core.settings.apply { visionBaseUrl = "${srv.url}/v1"; visionKey = srv.key }
        assertTrue(Core.ai.test().startsWith("连接正常"))
        assertEquals("这是一张 image/png 图片，大小 10 字节。", Core.ai.describeImage(ByteArray(10), "image/png"))
        // Only apiKey changes, so the second test() fails and carries the server's 401 status in
        // its message.
        Core.settings.apiKey = "sk-wrong"
        val failed = Core.ai.test()
        assertTrue(failed, failed.startsWith("连接失败") && failed.contains("401"))
    }
}
