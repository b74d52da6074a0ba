package com.gartavan.secretary.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoRepoTest {
    private val db = Db(ApplicationProvider.getApplicationContext())
    private val todos = TodoRepo(db)
    private val wx = "com.tencent.mm"

    private fun rows() = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM todos", null).use { it.moveToFirst(); it.getInt(0) }

    @Test fun oneOpenRowPerChatThroughUpsertSeenCloseAndPurge() {
        todos.upsertReply(wx, "微信", "张三", "张三", "在吗", 1, 1_000)
        todos.markSeenByChat(wx, "张三")
        assertTrue(todos.open(10).single().seen)
        // A new message on an open row raises msgCount and clears seen.
        todos.upsertReply(wx, "微信", "张三", "张三", "明天几点？", 2, 2_000)
        // a copy of a stored message (msgId 0) refreshes the row but is not counted again
        todos.upsertReply(wx, "微信", "张三", "张三", "明天几点？", 0, 2_000)
        val t = todos.open(10).single()
        assertEquals(listOf(2, 2L, 2_000L, "明天几点？"), listOf(t.msgCount, t.lastMsgId, t.lastTs, t.snippet))
        assertFalse(t.seen)

        todos.upsertReply(wx, "微信", "李四", "李四", "收到", 3, 3_000)
        assertEquals(2, todos.countOpen())
        // open(1) must return 李四, the row with the later lastTs (3_000 against 2_000).
        assertEquals("李四", todos.open(1).single().chat)
        todos.markSeen(t.id)
        assertTrue(todos.open(10).first { it.id == t.id }.seen)

        // closing frees the chat: the next message opens a new row, the closed one stays done
        todos.closeByChat(wx, "张三")
        todos.upsertReply(wx, "微信", "张三", "张三", "人呢", 4, 4_000)
        val again = todos.open(10).first { it.chat == "张三" }
        assertNotEquals(t.id, again.id)
        assertEquals(1, again.msgCount)
        todos.closeByChat(wx, "李四", "ignored")
        todos.setStatus(again.id, "done")
        assertEquals(0, todos.countOpen())

        todos.purgeClosed(System.currentTimeMillis() - 60_000)
        assertEquals(3, rows())
        todos.upsertReply(wx, "微信", "王五", "王五", "hi", 5, 5_000)
        todos.purgeClosed(System.currentTimeMillis() + 1)
        assertEquals(listOf("王五"), todos.open(10).map { it.chat })
        assertEquals(1, rows())
        todos.clearAll()
        assertEquals(0, rows())
    }
}
