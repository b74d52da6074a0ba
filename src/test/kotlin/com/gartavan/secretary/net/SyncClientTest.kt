package com.gartavan.secretary.net

import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** pulling from the PC collector (stand-in) with paging, cursor, dedupe and reply todos. */
@RunWith(RobolectricTestRunner::class)
class SyncClientTest {
    private lateinit var srv: StandInServer

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        srv = StandInServer().start()
        Core.install(ApplicationProvider.getApplicationContext())
        Core.settings.apply { pcUrl = srv.url; pcToken = srv.token }
    }

    @After fun tearDown() = srv.stop()

    private fun msg(chat: String, text: String, group: Boolean = false, self: Boolean = false) =
        JSONObject().put("app", "微信").put("chat", chat).put("sender", if (self) "我" else chat).put("text", text)
            .put("ts", 1_700_000_000L).put("group", group).put("self", self)

    @Test fun pullAllPagesMovesCursorDedupesAndOpensTodos() = runBlocking {
        // 230 group notices plus two identical direct messages make 232 items to scan.
        repeat(230) { srv.messages += msg("群$it", "通知第${it}条：明天交作业", group = true) }
        srv.messages += msg("张三", "在吗，明天下午有空吗")
        srv.messages += msg("张三", "在吗，明天下午有空吗")   // same text again: deduped
        val r = Core.sync.pullAll()
        assertTrue(r.ok)
        // scanned counts every item, including the duplicate; added leaves it out, so 232 against
        // 231.
        assertEquals(232, r.scanned)
        assertEquals(231, r.added)
        assertEquals(232L, Core.settings.pcCursor)
        assertEquals(listOf("张三"), Core.todos.open(10).map { it.chat })
        assertEquals("电脑端在线，共 232 条，待同步 0 条", Core.sync.ping().info)

        srv.messages += msg("张三", "明天下午我有空", self = true)   // my own reply closes the todo
        assertEquals(1, Core.sync.pullAll().scanned)
        assertEquals(0, Core.todos.countOpen())

        // One wrong token gives the same message from pullAll, in pcLastError and from ping.
        Core.settings.pcToken = "wrong"
        assertEquals("令牌不对", Core.sync.pullAll().error)
        assertEquals("令牌不对", Core.settings.pcLastError)
        assertEquals("令牌不对", Core.sync.ping().error)
    }
}
