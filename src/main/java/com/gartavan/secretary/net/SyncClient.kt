package com.gartavan.secretary.net

import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.data.MessageRepo
import com.gartavan.secretary.data.TodoRepo
import com.gartavan.secretary.text.ChatKind
import com.gartavan.secretary.text.Heuristics
import com.gartavan.secretary.text.Normalizer
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * 从电脑端拉取消息。
 *
 * 协议：
 *   GET  {pcUrl}/api/messages?since={cursor}&limit=200
 *   Header: X-Token: {token}
 *   返回: {
 *     "messages": [
 *       { "app", "pkg", "chat", "sender", "text", "ts", "group", "self" }
 *     ],
 *     "next": 123          // 电脑端的游标
 *   }
 *
 * self 为 true 的消息照常入库，但不生成回复待办，而是关闭该会话的待办。
 */
class SyncClient(
    private val settings: Settings,
    private val messages: MessageRepo,
    private val todos: TodoRepo
) {

    /** 同步或测试连接的结果；info 是非错误的提示文字。 */
    data class Result(
        val added: Int = 0,
        val skipped: Int = 0,
        val scanned: Int = 0,
        val error: String? = null,
        val info: String? = null
    ) {
        /**
         * Success depends only on error being null, so a result carrying info or zero counts is
         * still ok.
         */
        val ok get() = error == null
    }

    /**
     * Serializes pullAll, so a second sync waits and then starts from the cursor the first one
     * saved.
     */
    private val mutex = Mutex()

    /**
     * 一直往后拉，直到游标追上电脑端。每次最多 200 条，最多 10 页，
     * 剩下的下次再追。
     */
    suspend fun pullAll(): Result = mutex.withLock {
        // Network and Settings I/O run on the IO dispatcher while the lock is held.
        withContext(Dispatchers.IO) {
            if (!settings.pcConfigured()) {
                return@withContext Result(error = "还没填电脑地址或令牌")
            }
            var totalAdded = 0
            var totalSkip = 0
            var scanned = 0
            // Only the value the desktop returns in next is ever stored here, never a count
            // computed locally.
            var cursor = settings.pcCursor
            var rounds = 0
            // With 200 per page and 10 pages, one call handles at most 2,000 messages, and the
            // rest waits for the next call.
            while (rounds < MAX_PAGES) {
                rounds++
                val data = try {
                    fetch(cursor)
                } catch (t: Throwable) {
                    // A failure ends the sync at once. It keeps the counts from earlier pages, and
                    // the cursor already saved for those pages stays.
                    val msg = friendly(t)
                    settings.pcLastError = msg
                    return@withContext Result(
                        added = totalAdded,
                        skipped = totalSkip,
                        scanned = scanned,
                        error = msg
                    )
                }
                // A response without a messages array also stops the sync, but pcLastError and
                // pcLastSync are left untouched.
                val msgs = data.optJSONArray("messages") ?: return@withContext Result(
                    added = totalAdded,
                    skipped = totalSkip,
                    scanned = scanned,
                    error = "电脑端返回格式不对"
                )
                for (i in 0 until msgs.length()) {
                    // Entries that are not objects are skipped and not counted as scanned.
                    val m = msgs.optJSONObject(i) ?: continue
                    scanned++
                    if (save(m)) totalAdded++ else totalSkip++
                }
                // A missing next falls back to the current cursor, and a smaller next never moves
                // the cursor backwards.
                val next = data.optLong("next", cursor)
                if (next > cursor) {
                    cursor = next
                    // 推进游标：哪怕这一页里 add=0，下次也不再从老地方来。
                    settings.pcCursor = cursor
                }
                // A short page means caught up. For example, 137 messages ends the loop, while a
                // full page of 200 loops again.
                if (msgs.length() < PAGE_SIZE) break // 已追上
            }
            // Reached whenever the loop ends without an error, including at the page cap, so the
            // sync time is set and the error cleared even when messages remain.
            settings.pcLastSync = System.currentTimeMillis()
            settings.pcLastError = ""
            Result(totalAdded, totalSkip, scanned, null)
        }
    }

    /** 测试一下能不能连上电脑。 */
    suspend fun ping(): Result = withContext(Dispatchers.IO) {
        if (!settings.pcConfigured()) return@withContext Result(error = "还没填电脑地址或令牌")
        try {
            val obj = request("/api/ping")
            val count = obj.optInt("count", 0)
            val next = obj.optLong("next", 0)
            // With next 1,250 and cursor 1,000 this reports 250 pending, and a cursor ahead of
            // next shows 0.
            val pending = (next - settings.pcCursor).coerceAtLeast(0L)
            Result(info = "电脑端在线，共 $count 条，待同步 $pending 条")
        } catch (t: Throwable) {
            Result(error = friendly(t))
        }
    }

    private fun fetch(cursor: Long): JSONObject {
        val q = "since=$cursor&limit=$PAGE_SIZE"
        return request("/api/messages?$q")
    }

    private fun request(path: String): JSONObject {
        // Trailing slashes are trimmed so a base URL ending in "/" does not produce a double slash
        // before the path.
        val url = URL(settings.pcUrl.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4000
            readTimeout = 15000
            setRequestProperty("X-Token", settings.pcToken)
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Checking the status before reading the body turns 401, 403 and other non-200 codes
            // into short messages for friendly.
            val code = conn.responseCode
            when (code) {
                200 -> {}
                401, 403 -> throw IllegalStateException("令牌不对")
                else -> throw IllegalStateException("电脑端返回 HTTP $code")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body)
        } finally {
            // Runs on success and on every thrown error.
            conn.disconnect()
        }
    }

    private fun save(o: JSONObject): Boolean {
        val text = o.optString("text").trim()
        if (text.isEmpty()) return false

        val appRaw = o.optString("app").trim()
        // Matching ignores case. Two names map to fixed labels, any other nonblank name is kept as
        // is, and a blank name becomes the fallback label.
        val app = when {
            appRaw.contains("QQ", true) -> "QQ"
            appRaw.contains("微信", true) || appRaw.contains("WeChat", true) -> "微信"
            appRaw.isNotBlank() -> appRaw
            else -> "电脑"
        }
        // A blank pkg is filled in from the app label: one default package for the first label,
        // the other for every other label.
        val pkg = o.optString("pkg").trim().ifBlank {
            if (app == "QQ") "com.tencent.mobileqq" else "com.tencent.mm"
        }
        val chat = o.optString("chat").trim()
        // A message without a sender is attributed to the chat name.
        val sender = o.optString("sender").trim().ifBlank { chat }
        val selfMsg = o.optBoolean("self", false) || ChatKind.isSelfSender(sender)
        // 秒级时间戳换成毫秒；缺失时用当前时间。
        val ts = o.optLong("ts", 0L).let { if (it in 1..9_999_999_999L) it * 1000 else it }
            .takeIf { it > 0 } ?: System.currentTimeMillis()

        // 黑名单：早退。
        if (settings.isBlacklisted(chat, sender)) return false

        val cleanText = Normalizer.clean(text)
        if (cleanText.isBlank()) return false
        if (Heuristics.isNoise(cleanText)) return false

        // ts is now in milliseconds: 1,700,000,000 seconds became 1,700,000,000,000, while values
        // of 11 or more digits pass unchanged. The search starts 120,000 ms (two minutes) earlier.
        // A duplicate still goes through trackReply with id 0 but counts as skipped.
        val dupAnchor = messages.findDuplicate(pkg, chat, sender, cleanText, ts - 120_000)
        if (dupAnchor != null) {
            trackReply(pkg, app, chat, sender, cleanText, 0L, ts, selfMsg, o)
            return false
        }

        // Keeps the original text next to the cleaned one, and notable is judged on the cleaned
        // text.
        val m = Message(
            pkg = pkg,
            app = app,
            chat = chat,
            sender = sender,
            raw = text,
            clean = cleanText,
            ts = ts,
            notable = Heuristics.looksEventful(cleanText)
        )
        val id = messages.insert(m)
        // A non-positive id counts as skipped and triggers no to-do change.
        if (id <= 0) return false

        trackReply(pkg, app, chat, sender, cleanText, id, ts, selfMsg, o)
        return true
    }

    private fun trackReply(
        pkg: String,
        app: String,
        chat: String,
        sender: String,
        cleanText: String,
        msgId: Long,
        ts: Long,
        selfMsg: Boolean,
        o: JSONObject
    ) {
        // With replyTodo off, to-dos are neither opened nor closed.
        if (!settings.replyTodo) return
        // Any one of the desktop flag or the two ChatKind name checks marks the chat as a group.
        val group = o.optBoolean("group", false) || ChatKind.looksGroup(chat, listOf(sender), cleanText) || ChatKind.looksLikeGroupName(chat)

        // Your own message closes that chat's to-dos even in groups. Others' messages in
        // one-to-one chats create or update a reply to-do, and others' group messages change
        // nothing.
        if (selfMsg) {
            todos.closeByChat(pkg, chat)
        } else if (!group) {
            todos.upsertReply(pkg, app, chat, sender, cleanText, msgId, ts)
        }
    }

    /**
     * Other errors, including the IllegalStateException texts from request, pass through as their
     * message, or the class name when there is none.
     */
    private fun friendly(t: Throwable): String = when (t) {
        is SocketTimeoutException -> "连接电脑超时，检查是否同一 Wi-Fi、端口是否放行"
        is ConnectException -> "连不上电脑（${settings.pcUrl}），确认 agent 在运行"
        is UnknownHostException -> "地址解析失败，检查电脑 IP"
        else -> t.message ?: t.javaClass.simpleName
    }

    companion object {
        private const val PAGE_SIZE = 200
        private const val MAX_PAGES = 10
    }
}
