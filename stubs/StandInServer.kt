/*
 * Stand-in for every outside service the app talks to, in one in-process HTTP server on 127.0.0.1 (free port):
 * the OpenAI-compatible model (/v1/chat/completions, /v1/embeddings; Bearer key), the PC collector (/api/messages,
 * /api/ping; X-Token), the update feed (/update.json), the four web-search providers (bing GET /search, duckduckgo
 * /html/, tavily POST /search, bocha POST /v1/web-search) over the small pages in stubs/pages/, and those pages
 * (/pages/<name>) for fetch_url. Every answer is computed from the request.
 */
package com.gartavan.secretary.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt

class StandInServer(val key: String = "sk-test", val token: String = "tok-test") {
    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"
    /** The collector's messages, in arrival order; a message's sequence number is its position + 1. */
    val messages: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var versionCode: Int = 1
    private val callIds = AtomicInteger()

    fun start(): StandInServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            route(ex)
        } catch (e: Exception) {
            500 to JSONObject().put("error", e.toString()).toString()
        }
        val bytes = body.toByteArray()
        val type = if (body.startsWith("<")) "text/html; charset=utf-8" else "application/json; charset=utf-8"
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path
        val params = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val post = ex.requestMethod == "POST"
        val body = if (post) JSONObject(ex.requestBody.bufferedReader().readText().ifBlank { "{}" }) else JSONObject()
        return when {
            path.startsWith("/v1/") || (path == "/search" && post) ->
                if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") 401 to error("Invalid API key")
                else when (path) {
                    "/v1/chat/completions" -> 200 to model(body)
                    "/v1/embeddings" -> 200 to embeddings(body)
                    "/v1/web-search" -> 200 to bocha(body)
                    "/search" -> 200 to tavily(body)
                    else -> 404 to error("not found: $path")
                }
            path.startsWith("/api/") ->
                if (ex.requestHeaders.getFirst("X-Token") != token) 401 to error("bad token")
                else collector(path, params)
            path == "/update.json" -> 200 to JSONObject().put("versionCode", versionCode)
                .put("versionName", "0.$versionCode").put("apkUrl", "$url/download/secretary-$versionCode.apk").toString()
            path == "/search" -> 200 to bing(params["q"].orEmpty())
            path.trimEnd('/') == "/html" -> 200 to duckduckgo(params["q"].orEmpty())
            path.startsWith("/pages/") && File(PAGES, path.removePrefix("/pages/")).isFile ->
                200 to File(PAGES, path.removePrefix("/pages/")).readText()
            else -> 404 to error("not found: $path")
        }
    }

    private fun error(msg: String) = JSONObject().put("error", JSONObject().put("message", msg)).toString()

    // ---- model ----

    private fun model(req: JSONObject): String {
        val all = req.getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val content = all.last { it.optString("role") == "user" }.opt("content")
        val question = content.toString().substringAfterLast("【用户问题】").trim()
        val results = all.filter { it.optString("role") == "tool" }
        val msg = JSONObject().put("role", "assistant")
        // Replies come from fixed rules keyed on the request's shape and the question's words, not
        // from a language model, so a request only gets a tool call or an answer these rules
        // foresee.
        when {
            content is JSONArray -> msg.put("content", image(content))
            req.optJSONObject("response_format")?.optString("type") == "json_object" -> msg.put("content", extract(question))
            results.isNotEmpty() -> msg.put("content", fromToolResults(results))
            else -> {
                val call = req.optJSONArray("tools")?.let { toolCall(question, it) }
                if (call != null) msg.put("content", JSONObject.NULL).put("tool_calls", JSONArray().put(call))
                else msg.put("content", "收到：「$question」")
            }
        }
        val choice = JSONObject().put("index", 0).put("message", msg)
            .put("finish_reason", if (msg.has("tool_calls")) "tool_calls" else "stop")
        // The reply carries only object, model and choices; the OpenAI chat completions service
        // also returns an id, a created time and token usage, which this stub leaves out.
        return JSONObject().put("object", "chat.completion").put("model", req.optString("model"))
            .put("choices", JSONArray().put(choice)).toString()
    }

    /** JSON-mode extraction: one create per "[#id …] text" line; start only where the text holds yyyy-MM-dd HH:mm. */
    private fun extract(prompt: String): String {
        val events = JSONArray()
        Regex("^\\[#(\\d+) [^\\]]*\\] (.*)$", RegexOption.MULTILINE).findAll(prompt).forEach { m ->
            val text = m.groupValues[2].replace(Regex("^（[^）]*）"), "").trim()
            val start = DATE_TIME.find(text)?.value
            events.put(JSONObject().put("action", "create").put("msgId", m.groupValues[1].toLong())
                .put("title", text.replace(DATE_TIME, " ").replace(Regex("\\s+"), " ").trim(' ', '，', ',', '。').take(20))
                .put("start", start ?: "").put("evidence", text).put("category", "其他")
                .put("confidence", if (start != null) 0.9 else 0.6))
        }
        return JSONObject().put("events", events).toString()
    }

    /** The one tool the question's words point to, with arguments taken from the question; null if none fits. */
    private fun toolCall(q: String, tools: JSONArray): JSONObject? {
        val offered = (0 until tools.length()).map { tools.getJSONObject(it).getJSONObject("function").getString("name") }
        val link = Regex("https?://\\S+").find(q)?.value
        val dates = Regex("\\d{4}-\\d{2}-\\d{2}").findAll(q).map { it.value }.toList()
        val words = q.replace(DATE_TIME, "").replace(Regex("\\d{4}-\\d{2}-\\d{2}"), "")
            .replace(Regex("请|帮我|新建|提醒我?|一个|日程|上网|搜索|查一下|资料库?|[：:，,。？?！!\\s]"), "").ifBlank { q }
        val (name, args) = when {
            link != null -> "fetch_url" to JSONObject().put("url", link)
            "新建" in q || "提醒" in q -> "create_event" to JSONObject().put("title", words)
                .put("start", DATE_TIME.find(q)?.value ?: dates.firstOrNull() ?: LocalDate.now().toString())
            "上网" in q || "搜索" in q -> "web_search" to JSONObject().put("query", words).put("count", 3)
            "资料" in q -> "search_library" to JSONObject().put("query", words)
            "日程" in q || "安排" in q -> "list_events" to JSONObject().apply {
                dates.firstOrNull()?.let { put("from", it).put("to", dates.getOrElse(1) { _ -> it }) }
            }
            else -> return null
        }
        if (name !in offered) return null
        return JSONObject().put("id", "call_${callIds.incrementAndGet()}").put("type", "function")
            .put("function", JSONObject().put("name", name).put("arguments", args.toString()))
    }

    /** A sentence built from the tool results the app sent back. */
    private fun fromToolResults(results: List<JSONObject>): String = "好的，" + results.joinToString("；") { t ->
        val o = runCatching { JSONObject(t.optString("content")) }.getOrDefault(JSONObject())
        fun names(arr: String, field: String) = o.optJSONArray(arr)?.let { a -> (0 until a.length()).joinToString("、") { a.getJSONObject(it).optString(field) } }.orEmpty()
        when {
            !o.optBoolean("ok") -> "没办成：${o.optString("error")}"
            o.has("events") -> "找到 ${o.optInt("count")} 个日程：${names("events", "title")}"
            o.has("hits") -> "资料里找到 ${o.optInt("count")} 段，出自 ${names("hits", "file")}"
            o.has("results") -> "网上找到 ${o.optInt("count")} 条：${names("results", "title")}"
            o.has("text") -> "读到网页 ${o.optInt("characters")} 字：${o.optString("text").take(40)}"
            else -> o.optString("message") + o.optString("title").let { if (it.isBlank()) "" else "「$it」" }
        }
    } + "。"

    /** Names the image's type and size from its data URL. */
    private fun image(parts: JSONArray): String {
        val data = (0 until parts.length()).map { parts.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "image_url" }?.getJSONObject("image_url")?.optString("url").orEmpty()
        val mime = data.substringAfter("data:").substringBefore(';')
        val size = runCatching { Base64.getDecoder().decode(data.substringAfter("base64,")).size }.getOrDefault(0)
        return "这是一张 $mime 图片，大小 $size 字节。"
    }

    // ---- embeddings ----

    /** Character-bigram hash vectors, L2-normalised, for a string or a list of strings. */
    private fun embeddings(req: JSONObject): String {
        val input = req.opt("input")
        val texts = if (input is JSONArray) (0 until input.length()).map { input.optString(it) } else listOf(input.toString())
        val data = JSONArray()
        texts.forEachIndexed { i, t ->
            data.put(JSONObject().put("object", "embedding").put("index", i).put("embedding", JSONArray(vector(t).toList())))
        }
        // Vectors always have 256 entries whatever model is named, since the model is only echoed
        // back, and no usage block is returned, unlike the OpenAI embeddings endpoint, whose
        // vector length depends on the model and which reports token usage.
        return JSONObject().put("object", "list").put("model", req.optString("model")).put("data", data).toString()
    }

    private fun vector(text: String): DoubleArray {
        val v = DoubleArray(DIM)
        val t = text.lowercase().filter { !it.isWhitespace() }
        val grams = if (t.length < 2) listOf(t) else t.windowed(2)
        for (g in grams) if (g.isNotEmpty()) v[(g.hashCode() and 0x7fffffff) % DIM] += 1.0
        val norm = sqrt(v.sumOf { it * it })
        if (norm > 0) for (i in v.indices) v[i] /= norm
        return v
    }

    // ---- collector ----

    private fun collector(path: String, params: Map<String, String>): Pair<Int, String> {
        val all = synchronized(messages) { messages.toList() }
        return when (path) {
            "/api/ping" -> 200 to JSONObject().put("count", all.size).put("next", all.size).toString()
            "/api/messages" -> {
                val since = params["since"]?.toIntOrNull() ?: 0
                val page = all.drop(since).take(params["limit"]?.toIntOrNull() ?: 200)
                val arr = JSONArray()
                page.forEachIndexed { i, m -> arr.put(JSONObject(m.toString()).put("seq", since + i + 1)) }
                200 to JSONObject().put("messages", arr).put("next", since + page.size).toString()
            }
            else -> 404 to error("not found: $path")
        }
    }

    // ---- web search over stubs/pages ----

    private class Page(val url: String, val title: String, val snippet: String)

    /** The pages sharing a character bigram with the query, best first, each with the text around its first match. */
    private fun find(query: String): List<Page> {
        val grams = query.lowercase().filter { !it.isWhitespace() }.windowed(2).toSet()
        return (PAGES.listFiles() ?: emptyArray()).sortedBy { it.name }.mapNotNull { f ->
            val html = f.readText()
            val title = Regex("<title>(.*?)</title>").find(html)?.groupValues?.get(1).orEmpty()
            val text = html.replace(Regex("<title>.*?</title>|<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
            val hits = grams.filter { (title + text).lowercase().contains(it) }
            if (hits.isEmpty()) return@mapNotNull null
            val at = hits.map { text.lowercase().indexOf(it) }.filter { it >= 0 }.minOrNull() ?: 0
            hits.size to Page("$url/pages/${f.name}", title, text.substring(maxOf(0, at - 10)).take(60))
        }.sortedByDescending { it.first }.map { it.second }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    private fun bing(q: String) = "<html><body><ol id=\"b_results\">" + find(q).joinToString("") {
        "<li class=\"b_algo\"><h2><a href=\"${esc(it.url)}\" h=\"ID=SERP\">${esc(it.title)}</a></h2>" +
            "<div class=\"b_caption\"><p class=\"b_lineclamp2\">${esc(it.snippet)}</p></div></li>"
    } + "</ol></body></html>"

    private fun duckduckgo(q: String) = "<html><body>" + find(q).joinToString("") {
        val href = "//duckduckgo.com/l/?uddg=${URLEncoder.encode(it.url, "UTF-8")}&amp;rut=stand-in"
        "<div class=\"result results_links\"><h2 class=\"result__title\"><a rel=\"nofollow\" class=\"result__a\" " +
            "href=\"$href\">${esc(it.title)}</a></h2><a class=\"result__snippet\" href=\"$href\">${esc(it.snippet)}</a></div>"
    } + "</body></html>"

    private fun tavily(req: JSONObject): String {
        val results = JSONArray()
        find(req.optString("query")).take(req.optInt("max_results", 5)).forEach {
            results.put(JSONObject().put("title", it.title).put("url", it.url).put("content", it.snippet).put("score", 0.9))
        }
        return JSONObject().put("query", req.optString("query")).put("results", results).toString()
    }

    private fun bocha(req: JSONObject): String {
        val value = JSONArray()
        find(req.optString("query")).take(req.optInt("count", 10)).forEach {
            value.put(JSONObject().put("name", it.title).put("url", it.url).put("snippet", it.snippet))
        }
        return JSONObject().put("code", 200).put("data", JSONObject().put("_type", "SearchResponse")
            .put("webPages", JSONObject().put("value", value))).toString()
    }

    companion object {
        const val DIM = 256
        private val PAGES = File("stubs/pages")
        private val DATE_TIME = Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")
    }
}
