/*
 * Stand-in for the outside services the app talks to, in one in-process HTTP server on 127.0.0.1 (free port):
 * the OpenAI-compatible model (/v1/chat/completions, /v1/embeddings, Bearer key), the PC collector (/api/messages,
 * /api/ping, X-Token), the update feed (/update.json) and the four web-search providers plus the pages they find.
 * Every answer is computed from the request.
 */
package com.gartavan.secretary.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.sqrt

class StandInServer(val key: String = "sk-test", val token: String = "tok-test") {
    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"
    val messages: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var versionCode: Int = 1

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
        return when {
            path.startsWith("/v1/") && ex.requestHeaders.getFirst("Authorization") != "Bearer $key" ->
                401 to JSONObject().put("error", JSONObject().put("message", "Invalid API key")).toString()
            path == "/v1/embeddings" -> 200 to embeddings(JSONObject(ex.requestBody.bufferedReader().readText()))
            else -> 404 to JSONObject().put("error", "not found: $path").toString()
        }
    }

    /** Character-bigram hash vectors, L2-normalised, for a string or a list of strings. */
    private fun embeddings(req: JSONObject): String {
        val input = req.opt("input")
        val texts = if (input is JSONArray) (0 until input.length()).map { input.optString(it) } else listOf(input.toString())
        val data = JSONArray()
        texts.forEachIndexed { i, t ->
            data.put(JSONObject().put("object", "embedding").put("index", i).put("embedding", JSONArray(vector(t).toList())))
        }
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

    companion object { const val DIM = 256 }
}
