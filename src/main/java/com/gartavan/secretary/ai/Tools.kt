/*
 * Exposes the assistant's callable actions to a language model and carries them out. schema builds
 * the function-calling descriptions the model sees, and can drop the library and web tools. run
 * takes the tool name and raw argument text the model returns, sends it to the matching handler
 * and, unless its caller is cancelled, returns a JSON string with an ok flag, so the model can read
 * the result and decide its next step. Event tools go through EventRepo, library search through
 * LibraryRepo and web tools through an optional WebClient. Times are turned into epoch milliseconds
 * in the device's default zone by parseWhen, and fmt turns them back into text.
 */
package com.gartavan.secretary.ai

import com.gartavan.secretary.data.Category
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.EventRepo
import com.gartavan.secretary.data.LibraryRepo
import com.gartavan.secretary.data.search
import com.gartavan.secretary.net.WebClient
import com.gartavan.secretary.text.Fingerprint
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 助手能动作的词汇表。模型给出动作名和参数，在这里执行。
 * 每个动作返回一段 JSON 汇报，模型读完再决定下一步。
 */
object Tools {

    /**
     * Patterns shared by parseWhen and fmt; DATE_TIME is also the display format for timed events.
     */
    private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val DATE_TIME_T = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    // 给模型看的函数列表
    fun schema(withWeb: Boolean = true, withLibrary: Boolean = true): JSONArray = JSONArray().apply {
        // The gates on withLibrary and withWeb only hide tools from the model; run still
        // dispatches web_search and fetch_url, which then report their own error when web is null.
        put(fn(
            "create_event",
            "在日程表里新建一条安排。用户说\"帮我记一下/加个日程/提醒我\"时使用。",
            obj {
                put("title", str("事项名称，简短"))
                put("start", str("开始时间，格式 yyyy-MM-dd HH:mm；只有日期就写 yyyy-MM-dd"))
                put("end", str("结束时间，可选，格式同上"))
                put("location", str("地点，可选"))
                put("people", str("相关的人，可选"))
                put("note", str("备注，可选"))
                // The allowed categories are listed from Category.all, the same list
                // normalizeCategory checks against, so the prompt and the validation stay aligned.
                put("category", str("类别：${Category.all.joinToString("/")}"))
            },
            required = arrayOf("title", "start")
        ))
        put(fn(
            "update_event",
            "修改已有日程。需要先用 list_events 或上下文里的日程拿到 id。",
            obj {
                put("id", num("日程 id"))
                put("title", str("新标题，可选"))
                put("start", str("新开始时间 yyyy-MM-dd HH:mm，可选"))
                put("end", str("新结束时间，可选"))
                put("location", str("新地点，可选"))
                put("people", str("新的人，可选"))
                put("note", str("新备注，可选"))
                put("category", str("新类别，可选"))
            },
            required = arrayOf("id")
        ))
        put(fn(
            "cancel_event",
            "取消（作废）一条日程。",
            obj { put("id", num("日程 id")) },
            required = arrayOf("id")
        ))
        put(fn(
            "delete_event",
            "彻底删除一条日程。只有用户明确说删掉时才用。",
            obj { put("id", num("日程 id")) },
            required = arrayOf("id")
        ))
        put(fn(
            "list_events",
            "列出某段时间的日程，用于确认 id 或查看安排。",
            obj {
                // These defaults are applied in listEvents, not in the schema, so the descriptions
                // must be kept in step with that code by hand.
                put("from", str("起始日期 yyyy-MM-dd，可选，默认今天"))
                put("to", str("截止日期 yyyy-MM-dd，可选，默认 7 天后"))
            },
            required = emptyArray()
        ))
        if (withLibrary) put(fn(
            "search_library",
            "在用户的资料库里检索原文（班委通知、文件、课程要求、个人资料等）。用户问资料里的细节时使用。",
            obj { put("query", str("关键词或问题")) },
            required = arrayOf("query")
        ))
        if (withWeb) {
            put(fn(
                "web_search",
                "联网搜索最新信息（新闻、政策、价格、比赛报名、陌生名词等）。资料库和上下文里没有答案时再用。",
                obj {
                    put("query", str("搜索关键词，尽量具体"))
                    // The limit of 8 stated here is enforced in webSearch by coerceIn.
                    put("count", num("返回条数，默认 5，最多 8"))
                },
                required = arrayOf("query")
            ))
            put(fn(
                "fetch_url",
                "打开一个网页读取正文。web_search 给了链接、且摘要不够时使用。",
                obj { put("url", str("完整的 http/https 地址")) },
                required = arrayOf("url")
            ))
        }
    }

    suspend fun run(
        name: String,
        argsJson: String,
        events: EventRepo,
        library: LibraryRepo,
        web: WebClient? = null
    ): String {
        // Blank or malformed argument text becomes an empty object, so each handler reports its
        // own missing-field error instead of throwing a parse error.
        val a = runCatching { JSONObject(argsJson.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        return try {
            when (name) {
                "create_event" -> createEvent(a, events)
                "update_event" -> updateEvent(a, events)
                "cancel_event" -> {
                    // A missing id reads as 0 and goes through the same existence check as any
                    // other id.
                    val id = a.optLong("id", 0)
                    if (events.byId(id) == null) fail("没有 id=$id 的日程")
                    else { events.setStatus(id, "cancelled"); ok().put("message", "已取消").put("id", id).toString() }
                }
                "delete_event" -> {
                    val id = a.optLong("id", 0)
                    if (events.byId(id) == null) fail("没有 id=$id 的日程")
                    else { events.delete(id); ok().put("message", "已删除").put("id", id).toString() }
                }
                "list_events" -> listEvents(a, events)
                "search_library" -> searchLibrary(a, library)
                "web_search" -> webSearch(a, web)
                "fetch_url" -> fetchUrl(a, web)
                else -> fail("未知工具：$name")
            }
        } catch (e: CancellationException) {
            // A cancelled caller is not a failed tool: the cancellation goes on up.
            throw e
        } catch (e: Exception) {
            // Any other exception from a handler or repository is turned into the same failure
            // JSON, so the model always gets a readable reply.
            fail(e.message ?: "执行出错")
        }
    }

    // ---- 日程 ----

    private fun createEvent(a: JSONObject, events: EventRepo): String {
        val title = a.optString("title").trim()
        if (title.isBlank()) return fail("缺少 title")
        // The raw start text is parsed here and checked again by isDateOnly below, so a bare date
        // both parses to midnight and marks the event as all-day.
        val start = parseWhen(a.optString("start")) ?: return fail("start 格式不对，应为 yyyy-MM-dd HH:mm")
        val allDay = isDateOnly(a.optString("start"))
        val end = parseWhen(a.optString("end"))
        // An end equal to start is accepted; only a strictly earlier end is rejected. A blank or
        // unparseable end simply becomes null.
        if (end != null && end < start) return fail("结束时间早于开始时间")
        val location = a.optString("location").trim()
        // The title is cut to 60 characters for storage, but the fingerprint below is built from
        // the full trimmed title.
        val e = Event(
            id = 0L,
            title = title.take(60),
            startAt = start,
            endAt = end,
            allDay = allDay,
            location = location,
            people = a.optString("people").trim(),
            note = a.optString("note").trim(),
            category = normalizeCategory(a.optString("category")),
            status = "confirmed",
            "",
            "助手",
            0L,
            1.0,
            fingerprint = Fingerprint.of(title, start, location),
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
        )
        // Duplicate guard: if an event with the same title, start and location fingerprint exists,
        // its id is returned and nothing is inserted.
        events.findByFingerprint(e.fingerprint)?.let {
            return ok().put("message", "已存在同样的日程").put("id", it.id).toString()
        }
        val id = events.insert(e)
        return ok().put("message", "已创建").put("id", id).put("title", title).toString()
    }

    private fun updateEvent(a: JSONObject, events: EventRepo): String {
        val id = a.optLong("id", 0)
        val old = events.byId(id) ?: return fail("没有 id=$id 的日程")
        // A key that is present but blank keeps the old start. A non-blank value that fails to
        // parse aborts the whole update, so no field is changed.
        val start = if (a.has("start")) a.optString("start").let {
            if (it.isBlank()) old.startAt else parseWhen(it) ?: return fail("start 格式不对")
        } else old.startAt
        // allDay is recomputed only when a new non-blank start is given; otherwise the stored flag
        // is kept.
        val allDay = if (a.has("start") && a.optString("start").isNotBlank()) isDateOnly(a.optString("start")) else old.allDay
        // Unlike start, an end that fails to parse becomes null and clears the stored end rather
        // than failing.
        val end = if (a.has("end")) a.optString("end").let { if (it.isBlank()) old.endAt else parseWhen(it) } else old.endAt
        // As in create, an end earlier than the start (a new start past the stored end, or a new
        // end before it) is rejected and nothing is changed.
        if (end != null && end < start) return fail("结束时间早于开始时间")
        val title = if (a.has("title") && a.optString("title").isNotBlank()) a.optString("title").trim() else old.title
        // Location, people and note are replaced whenever their key is present, even with an empty
        // string, which lets the model clear them.
        val location = if (a.has("location")) a.optString("location").trim() else old.location
        val updated = old.copy(
            title = title.take(60),
            startAt = start,
            endAt = end,
            allDay = allDay,
            location = location,
            people = if (a.has("people")) a.optString("people").trim() else old.people,
            note = if (a.has("note")) a.optString("note").trim() else old.note,
            category = if (a.has("category")) normalizeCategory(a.optString("category")) else old.category,
            fingerprint = Fingerprint.of(title, start, location),
            updatedAt = System.currentTimeMillis()
        )
        events.update(updated)
        return ok().put("message", "已修改").put("id", id).toString()
    }

    private fun listEvents(a: JSONObject, events: EventRepo): String {
        // An unparseable from falls back to midnight today rather than failing. The to value is
        // treated more strictly below.
        val from = parseWhen(a.optString("from"))
            ?: LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val to = if (a.optString("to").isBlank())
            // For the default end, "7 days later" means 23:59 on the seventh day after today. A
            // date-only to covers that whole day, since between() excludes its end.
            LocalDate.now().plusDays(7).atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        else parseWhen(a.optString("to"))?.let { if (isDateOnly(a.optString("to"))) it + 86_400_000L else it }
            ?: return fail("to 格式不对")
        val arr = JSONArray()
        // At most 50 events are reported to keep the reply small; count reflects the trimmed list.
        events.between(from, to).take(50).forEach {
            arr.put(JSONObject()
                .put("id", it.id).put("title", it.title)
                .put("start", fmt(it.startAt, it.allDay))
                .put("location", it.location)
                .put("status", it.status)
                .put("category", it.category))
        }
        return ok().put("count", arr.length()).put("events", arr).toString()
    }

    // ---- 资料库 ----

    private suspend fun searchLibrary(a: JSONObject, library: LibraryRepo): String {
        val q = a.optString("query").trim()
        if (q.isBlank()) return fail("缺少 query")
        // Only the top 4 hits are asked for, and each text is cut to 800 characters so the reply
        // stays short enough for the model to read.
        val hits = library.search(q, limit = 4)
        if (hits.isEmpty()) return ok().put("count", 0).put("message", "资料库里没找到相关内容").toString()
        val arr = JSONArray()
        hits.forEach { arr.put(JSONObject().put("file", it.docName).put("text", it.text.take(800))) }
        return ok().put("count", hits.size).put("hits", arr).toString()
    }

    // ---- 联网 ----

    private suspend fun webSearch(a: JSONObject, web: WebClient?): String {
        if (web == null) return fail("联网搜索没有开启")
        val q = a.optString("query").trim()
        if (q.isBlank()) return fail("缺少 query")
        // The requested count is clamped into 1..8; for example 12 becomes 8 and 0 becomes 1.
        val n = a.optInt("count", 5).coerceIn(1, 8)
        val hits = web.search(q, n)
        if (hits.isEmpty()) return ok().put("count", 0).put("message", "没搜到结果").toString()
        val arr = JSONArray()
        hits.forEach { arr.put(JSONObject().put("title", it.title).put("url", it.url).put("snippet", it.snippet)) }
        return ok().put("count", hits.size).put("results", arr).toString()
    }

    private suspend fun fetchUrl(a: JSONObject, web: WebClient?): String {
        if (web == null) return fail("联网搜索没有开启")
        val url = a.optString("url").trim()
        // The prefix test accepts both http and https addresses.
        if (!url.startsWith("http")) return fail("url 必须以 http 开头")
        val text = web.fetch(url)
        return ok().put("url", url).put("characters", text.length).put("text", text).toString()
    }

    // ---- 工具函数 ----

    private fun normalizeCategory(raw: String): String {
        val c = raw.trim()
        // Any value not in Category.all, including blank, is stored as the fallback category.
        return if (c in Category.all) c else "其他"
    }

    /**
     * A trimmed string of at most ten characters, such as a bare yyyy-MM-dd, counts as a date
     * without a time.
     */
    private fun isDateOnly(s: String) = s.trim().length <= 10

    /** 给模型看的人话时间。全天的只显示日期。 */
    private fun fmt(ms: Long, allDay: Boolean): String {
        // A zero or negative time is shown as "to be decided" text instead of a date.
        if (ms <= 0) return "时间待定"
        val t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
        return t.format(if (allDay) DateTimeFormatter.ofPattern("yyyy-MM-dd") else DATE_TIME)
    }

    /**
     * 把文字时间收成毫秒。容忍 T 分隔、只有日期这些常见写法。
     */
    fun parseWhen(raw: String): Long? {
        // Formats are tried in list order and the first one that parses wins; each failure is
        // swallowed by runCatching. Slash-separated date-times are accepted through the last
        // entry. Blank input returns null, which callers use to mean the field was not given.
        val s = raw.trim().replace('T', ' ')
        if (s.isBlank()) return null
        val parsed = listOf<() -> LocalDateTime>(
            { LocalDateTime.parse(s, DATE_TIME) },
            { LocalDateTime.parse(s, DATE_TIME_T) },
            { LocalDate.parse(s).atStartOfDay() },
            { LocalDateTime.parse(s.replace("/", "-"), DATE_TIME) },
        ).firstNotNullOfOrNull { runCatching { it() }.getOrNull() }
        return parsed?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
    }

    private fun ok() = JSONObject().put("ok", true)
    /**
     * fail returns a finished string while ok returns an object, so success paths can add fields
     * before calling toString.
     */
    private fun fail(msg: String) = JSONObject().put("ok", false).put("error", msg).toString()

    private fun obj(block: JSONObject.() -> Unit) = JSONObject().apply(block)
    private fun str(desc: String) = JSONObject().put("type", "string").put("description", desc)
    private fun num(desc: String) = JSONObject().put("type", "integer").put("description", desc)

    private fun fn(name: String, desc: String, props: JSONObject, required: Array<String> = emptyArray()): JSONObject {
        // additionalProperties false tells the model not to invent argument names; required is
        // left out when empty, as for list_events.
        val params = JSONObject().put("type", "object").put("properties", props).put("additionalProperties", false)
        if (required.isNotEmpty()) params.put("required", JSONArray(required.toList()))
        return JSONObject()
            .put("type", "function")
            .put("function", JSONObject().put("name", name).put("description", desc).put("parameters", params))
    }
}
