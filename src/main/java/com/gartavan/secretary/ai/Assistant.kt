package com.gartavan.secretary.ai

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.data.ChatRepo
import com.gartavan.secretary.data.EventRepo
import com.gartavan.secretary.data.LibraryRepo
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.data.MessageRepo
import com.gartavan.secretary.data.TodoRepo
import com.gartavan.secretary.data.search
import com.gartavan.secretary.net.WebClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/** Q&A over stored notifications: gathers relevant messages, events and todos, then lets the model answer.
 *  Multi-turn via stored chat history. */
class Assistant(
    private val settings: Settings,
    private val messages: MessageRepo,
    private val events: EventRepo,
    private val chats: ChatRepo,
    private val todos: TodoRepo,
    private val library: LibraryRepo,
    private val web: WebClient?,
    private val ai: AiClient,
) {
    suspend fun ask(question: String): String = withContext(Dispatchers.IO) {
        val q = question.trim()
        // Blank input returns an empty string without writing to chat history.
        if (q.isEmpty()) return@withContext ""
        chats.append("user", q)
        // Any exception while gathering context or calling the model becomes an error string,
        // which is still stored as the assistant turn and returned.
        val answer = try {
            val now = System.currentTimeMillis()
            val contextEvents = events.contextEvents(now, 10).take(25)
            val contextMsgs = retrieve(q)
            val openTodos = todos.open(5).map { Triple(it.chat, it.lastTs, it.snippet) }
            // Library retrieval by the user's own words (the model can search more
            // itself via the tools in runToolLoop).
            val lib = if (settings.libraryEnabled) library.search(q, settings.libraryTopK) else emptyList()
            val pinnedText = if (settings.libraryEnabled) library.pinnedText() else ""
            val user = Prompts.assistUser(q, contextEvents, contextMsgs, openTodos, lib, pinnedText)
            // chats.recent(12) already includes the question appended above, so dropLast(1) stops
            // it appearing twice; the question reaches the model only inside the prompt built by
            // assistUser.
            val history = chats.recent(12).dropLast(1).map { it.role to it.content } // drop the question just appended
            runToolLoop(history, user)
        } catch (e: Exception) {
            "调用失败：${e.message ?: "未知错误"}"
        }
        chats.append("assistant", answer)
        answer
    }

    /** Tool-calling loop: up to three rounds of model calls and tool runs.
     *  After the last round the model is asked for a one-line plain-text summary. */
    private suspend fun runToolLoop(history: List<Pair<String, String>>, userTurn: String): String {
        // Message order is the system prompt, then prior turns, then the context-laden user turn.
        val msgs = JSONArray().put(JSONObject().put("role", "system").put("content", Prompts.ASSIST_SYSTEM))
        history.forEach { (role, content) ->
            msgs.put(JSONObject().put("role", role).put("content", content))
        }
        msgs.put(JSONObject().put("role", "user").put("content", userTurn))
        // The web tools are offered only when search is configured and a WebClient was supplied.
        val tools = Tools.schema(settings.hasSearch() && web != null, settings.libraryEnabled)
        // Rounds 0 and 1 loop again whenever the model asks for tools; round 2 always returns,
        // either directly or through the forced summary.
        repeat(3) { round ->
            val tr = ai.chatWithTools(msgs, tools, 0.2, 900)
            if (tr.calls.isEmpty()) return tr.content?.trim().orEmpty().ifBlank { "我没能想出答案。" }
            // The assistant turn carrying tool_calls must precede the tool results, because each
            // tool message refers back to one of its call ids.
            msgs.put(
                JSONObject().put("role", "assistant").apply {
                    if (!tr.content.isNullOrBlank()) put("content", tr.content)
                    put("tool_calls", JSONArray().apply {
                        tr.calls.forEach {
                            put(
                                JSONObject().put("id", it.id).put("type", "function")
                                    .put("function", JSONObject().put("name", it.name).put("arguments", it.args))
                            )
                        }
                    })
                }
            )
            for (c in tr.calls) {
                val result = Tools.run(c.name, c.args, events, library, web)
                msgs.put(JSONObject().put("role", "tool").put("tool_call_id", c.id).put("content", result))
            }
            // Core.changed() fires once per round that ran tools, so the screens reload what
            // create/update/cancel/delete_event changed.
            Core.changed()
            if (round == 2) { // last round: force a plain-text answer
                msgs.put(JSONObject().put("role", "user").put("content", "请用一句话告诉用户刚才做了什么，不要再调用工具。"))
                // Passing null tools with a 200-token cap makes this reply a short, tool-free
                // answer.
                val final = ai.chatWithTools(msgs, null, 0.2, 200)
                return final.content?.trim().orEmpty().ifBlank { "已处理。" }
            }
        }
        return "已处理。"
    }

    /** Pick the most relevant messages via bigram overlap, fall back to most recent. */
    private fun retrieve(question: String): List<Triple<Long, Long, String>> {
        val all = messages.recent(120)
            .filterNot { settings.isBlacklisted(it.chat, it.sender) }
        if (all.isEmpty()) return emptyList()
        // A question with no CJK pair and no ASCII letter/digit pair gives an empty set, so
        // nothing counts as relevant and the fallback is used.
        val qGrams = bigrams(question)
        val now = System.currentTimeMillis()
        val scored = all.map { m ->
            val g = bigrams(m.clean)
            var s = 0.0
            // Each question bigram found in the text adds 2, and each found in the chat title or
            // sender adds 3. Notable adds 0.5, and recency adds 2 minus age in days, floored at 0.
            // So a 12-hour-old message gets 1.5, and one older than two days gets 0.
            qGrams.forEach { if (g.contains(it)) s += 2.0 }
            qGrams.forEach { if (m.chat.contains(it) || m.sender.contains(it)) s += 3.0 }
            if (m.notable) s += 0.5
            s += max(0.0, 2.0 - ((now - m.ts) / 3_600_000.0) / 24.0) // slight recency boost
            m to s
        }
        val relevant = if (qGrams.isEmpty()) emptyList()
            else scored.filter { it.second >= 2.0 }.sortedByDescending { it.second }.take(12)
        val picked = if (relevant.size >= 3) relevant.map { it.first }
            else all.take(12) // too few scored hits: fall back to the recent window
        // Whichever set is picked, it is returned in ascending timestamp order.
        return picked.sortedBy { it.ts }.map { Triple(it.id, it.ts, formatChat(it)) }
    }

    /** Prefixes the message text with "（chat/sender）", leaving out a sender equal to the chat title. */
    private fun formatChat(m: Message): String {
        val who = buildString {
            if (m.chat.isNotBlank()) append(m.chat)
            // For chat "Team", sender "Li" gives "（Team/Li）text", while sender "Team" gives
            // "（Team）text".
            if (m.sender.isNotBlank() && m.sender != m.chat) {
                if (isNotEmpty()) append("/")
                append(m.sender)
            }
        }
        return if (who.isBlank()) m.clean else "（$who）${m.clean}"
    }

    /** CJK character bigrams plus ASCII letter/digit bigrams. */
    private fun bigrams(s: String): Set<String> {
        // CJK characters are joined after filtering, so pairs can bridge gaps: "会议 明天" yields 会议,
        // 议明 and 明天.
        val cjk = s.filter { it.code in 0x4E00..0x9FFF }
        val out = HashSet<String>()
        for (i in 0 until cjk.length - 1) out.add(cjk.substring(i, i + 2))
        // ASCII pairs come from the unfiltered string, so "ab12" yields ab, b1 and 12.
        for (i in 0 until s.length - 1) {
            val a = s[i]; val b = s[i + 1]
            if (a.isLetterOrDigit() && b.isLetterOrDigit() && a.code < 128) out.add("" + a + b)
        }
        return out
    }

}
