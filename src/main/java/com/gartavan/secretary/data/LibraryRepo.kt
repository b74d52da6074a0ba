/*
 * The document library: files are parsed by DocParser, cut into chunks and kept in lib_docs and
 * lib_chunks, one row per file, keyed by the SHA-1 of its bytes so the same file is not imported
 * twice. When an embedding model and key are set, each chunk also gets a vector from
 * POST {embedBaseUrl}/embeddings (float32 BLOB) for semanticSearch; keywordSearch needs none.
 * search and scanTree live in LibraryRepoSearch.kt and LibraryRepoScanTree.kt.
 */
package com.gartavan.secretary.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.text.DocParser
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LibraryRepo(val context: Context, private val db: Db, val settings: Settings) {

    /** count: chunks for one file, files for a folder. */
    data class Ingest(val ok: Boolean, val message: String, val count: Int = 0)

    /** importNewFromTree 的结果：新导入 / 跳过（不支持、无文字、重复）/ 读取失败 */
    data class TreeImport(val added: Int, val skipped: Int, val errors: Int)

    private val w: SQLiteDatabase get() = db.writableDatabase

    /** Never throws: a read failure comes back as ok = false with its message. */
    suspend fun ingestUri(uri: Uri): Ingest = withContext(Dispatchers.IO) {
        runCatching { ingest(uri) }.getOrElse { Ingest(false, "导入失败：${it.message ?: it.javaClass.simpleName}") }
    }

    /** Throws when the file cannot be read; a refused file comes back as ok = false. */
    private fun ingest(uri: Uri): Ingest {
        val name = displayName(uri)
        if (!DocParser.supported(name)) return Ingest(false, "不支持的文件类型：$name")
        val bytes = read(uri)
        val key = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("", transform = sha1ByteHex)
        val known = w.rawQuery("SELECT 1 FROM lib_docs WHERE dkey = ?", arrayOf(key)).use { it.moveToFirst() }
        if (known) return Ingest(false, "已经导入过：$name")
        val chunks = DocParser.extract(name, bytes)?.let { DocParser.chunk(it) }.orEmpty()
        if (chunks.isEmpty()) return Ingest(false, "没有读出文字：$name")
        val vecs = if (embedReady(settings)) runCatching { embedAll(settings, chunks) }.getOrNull() else null
        inTransaction {
            val id = w.insertOrThrow("lib_docs", null, ContentValues().apply {
                put("name", name); put("size", bytes.size.toLong()); put("chunks", chunks.size); put("dkey", key)
                put("added_at", System.currentTimeMillis()); put("uri", uri.toString()); put("status", "ok")
            })
            putChunks(id, chunks, vecs)
        }
        return Ingest(true, "已导入「$name」，${chunks.size} 段", chunks.size)
    }

    /** 重新读取来源文件并重切片段；读不到记为 missing，读不出文字记为 failed */
    fun reindex(id: Long) {
        val doc = docs().firstOrNull { it.id == id } ?: return
        val bytes = runCatching { read(Uri.parse(doc.uri)) }.getOrNull()
        val chunks = bytes?.let { DocParser.extract(doc.name, it) }?.let { DocParser.chunk(it) }.orEmpty()
        val cv = ContentValues()
        when {
            bytes == null -> cv.put("status", "missing")
            chunks.isEmpty() -> cv.put("status", "failed")
            else -> { cv.put("status", "ok"); cv.put("size", bytes.size.toLong()); cv.put("chunks", chunks.size) }
        }
        val vecs = if (chunks.isNotEmpty() && embedReady(settings)) runCatching { embedAll(settings, chunks) }.getOrNull() else null
        inTransaction {
            w.update("lib_docs", cv, "id = ?", arrayOf(id.toString()))
            if (chunks.isNotEmpty()) {
                w.delete("lib_chunks", "doc_id = ?", arrayOf(id.toString()))
                putChunks(id, chunks, vecs)
            }
        }
    }

    /** 断开与来源文件的关联，保留已导入的文字 */
    fun unlink(id: Long) {
        w.update("lib_docs", ContentValues().apply { put("uri", "") }, "id = ?", arrayOf(id.toString()))
    }

    fun delete(id: Long) = inTransaction {
        w.delete("lib_chunks", "doc_id = ?", arrayOf(id.toString()))
        w.delete("lib_docs", "id = ?", arrayOf(id.toString()))
    }

    fun clearAll() = inTransaction {
        w.delete("lib_chunks", null, null)
        w.delete("lib_docs", null, null)
    }

    /** 固定的在前，其余按导入时间倒序 */
    fun docs(): List<LibDoc> {
        val out = mutableListOf<LibDoc>()
        w.rawQuery("SELECT id, name, size, chunks, added_at, pinned, uri, status FROM lib_docs ORDER BY pinned DESC, added_at DESC, id DESC", null).use { c ->
            while (c.moveToNext()) out += LibDoc(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3), c.getLong(4),
                c.getInt(5) != 0, c.getString(6), c.getString(7))
        }
        return out
    }

    fun chunksOf(docs: List<LibDoc>): Int = docs.sumOf { it.chunks }

    /** Flips the pinned flag and returns the new value. */
    fun toggleDocPinned(id: Long): Boolean {
        w.execSQL("UPDATE lib_docs SET pinned = 1 - pinned WHERE id = ?", arrayOf(id))
        return w.rawQuery("SELECT pinned FROM lib_docs WHERE id = ?", arrayOf(id.toString()))
            .use { it.moveToFirst() && it.getInt(0) != 0 }
    }

    /** 固定文档的全文，供每轮问答作固定上下文 */
    fun pinnedText(): String = buildString {
        var last = -1L
        w.rawQuery("SELECT d.id, d.name, c.text FROM lib_chunks c JOIN lib_docs d ON d.id = c.doc_id WHERE d.pinned = 1 ORDER BY d.id, c.seq", null).use { c ->
            while (c.moveToNext()) {
                if (c.getLong(0) != last) { last = c.getLong(0); append("（").append(c.getString(1)).append("）\n") }
                append(c.getString(2)).append('\n')
            }
        }
    }.trim()

    /**
     * Scores each chunk by the share of the query's terms it contains. Terms are the query's words;
     * words with Chinese characters are taken as character pairs, since Chinese has no spaces.
     */
    fun keywordSearch(q: String, limit: Int): List<LibHit> {
        val terms = q.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            .flatMap { t -> if (t.any { it.code >= 0x2e80 }) t.windowed(2) else listOf(t) }
            .filter { it.length >= 2 }.distinct().take(20)
        if (terms.isEmpty()) return emptyList()
        val hits = mutableListOf<LibHit>()
        w.rawQuery(
            "SELECT d.name, c.text FROM lib_chunks c JOIN lib_docs d ON d.id = c.doc_id WHERE " +
                terms.joinToString(" OR ") { "c.text LIKE ?" },
            terms.map { "%$it%" }.toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val text = c.getString(1)
                hits += LibHit(c.getString(0), text, terms.count { text.lowercase().contains(it) }.toDouble() / terms.size)
            }
        }
        return hits.sortedByDescending { it.score }.take(limit)
    }

    /** Cosine similarity of the query's vector to every chunk that has one; empty when not configured. */
    fun semanticSearch(q: String, limit: Int): List<LibHit> {
        if (!embedReady(settings)) return emptyList()
        val qv = embed(settings, listOf(q)).first()
        val hits = mutableListOf<LibHit>()
        w.rawQuery("SELECT d.name, c.text, c.vec FROM lib_chunks c JOIN lib_docs d ON d.id = c.doc_id WHERE c.vec IS NOT NULL", null).use { c ->
            while (c.moveToNext()) hits += LibHit(c.getString(0), c.getString(1), cosine(qv, floats(c.getBlob(2))))
        }
        return hits.sortedByDescending { it.score }.take(limit)
    }

    /**
     * Gives vectors to the chunks that lack one. Returns (done, attempted); (-1, 0) when no
     * embedding model or key is set. progress gets (chunks handled, all) after each batch.
     */
    fun rebuildEmbeddings(ctx: Context, settings: Settings, progress: (Int, Int) -> Unit): Pair<Int, Int> {
        if (!embedReady(settings)) return -1 to 0
        val todo = mutableListOf<Pair<Long, String>>()
        w.rawQuery("SELECT id, text FROM lib_chunks WHERE vec IS NULL ORDER BY id", null).use { c ->
            while (c.moveToNext()) todo += c.getLong(0) to c.getString(1)
        }
        var done = 0
        todo.chunked(BATCH).forEachIndexed { i, part ->
            // A failed batch is left without vectors and counted as not done.
            runCatching { embed(settings, part.map { it.second }) }.getOrNull()?.let { vs ->
                part.zip(vs).forEach { (row, v) ->
                    w.update("lib_chunks", ContentValues().apply { put("vec", blob(v)) }, "id = ?", arrayOf(row.first.toString()))
                }
                done += part.size
            }
            progress(minOf((i + 1) * BATCH, todo.size), todo.size)
        }
        return done to todo.size
    }

    /** Imports the files under settings.libraryTree whose document Uri is not in the library yet. */
    suspend fun importNewFromTree(ctx: Context): TreeImport = withContext(Dispatchers.IO) {
        val tree = settings.libraryTree
        if (tree.isBlank()) return@withContext TreeImport(0, 0, 0)
        val known = w.rawQuery("SELECT uri FROM lib_docs", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(0)) }
        }
        var added = 0; var skipped = 0; var errors = 0
        runCatching {
            walkTree(Uri.parse(tree)) { uri, _ ->
                if (uri.toString() !in known) {
                    val r = runCatching { ingest(uri) }.getOrNull()
                    when { r == null -> errors++; r.ok -> added++; else -> skipped++ }
                }
            }
        }.onFailure { errors++ }
        TreeImport(added, skipped, errors)
    }

    private fun displayName(uri: Uri): String =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null as Bundle?, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "未命名"

    private fun read(uri: Uri): ByteArray =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("打不开文件")

    private fun putChunks(docId: Long, chunks: List<String>, vecs: List<FloatArray>?) {
        chunks.forEachIndexed { i, t ->
            w.insertOrThrow("lib_chunks", null, ContentValues().apply {
                put("doc_id", docId); put("seq", i); put("text", t); vecs?.let { put("vec", blob(it[i])) }
            })
        }
    }

    private fun inTransaction(block: () -> Unit) {
        w.beginTransaction()
        try { block(); w.setTransactionSuccessful() } finally { w.endTransaction() }
    }

    /** A blank model or key means semantic search is not configured. */
    private fun embedReady(s: Settings) = s.embedModel.isNotBlank() && s.embedKeyEffective().isNotBlank()

    private fun embedAll(s: Settings, texts: List<String>) = texts.chunked(BATCH).flatMap { embed(s, it) }

    /** POST {embedBaseUrl}/embeddings; the vectors come back in the order of texts. */
    private fun embed(s: Settings, texts: List<String>): List<FloatArray> {
        val conn = (URL(s.embedBaseUrl.trimEnd('/') + "/embeddings").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Authorization", "Bearer ${s.embedKeyEffective()}")
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            val body = JSONObject().put("model", s.embedModel).put("input", JSONArray(texts)).put("encoding_format", "float")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            if (code != 200) throw IllegalStateException("嵌入接口返回 HTTP $code")
            val data = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getJSONArray("data")
            val out = arrayOfNulls<FloatArray>(texts.size)
            for (i in 0 until data.length()) {
                val o = data.getJSONObject(i)
                val e = o.getJSONArray("embedding")
                out[o.optInt("index", i)] = FloatArray(e.length()) { e.getDouble(it).toFloat() }
            }
            return out.map { it ?: throw IllegalStateException("嵌入结果不全") }
        } finally {
            conn.disconnect()
        }
    }

    private fun blob(v: FloatArray): ByteArray =
        ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putFloat(it) } }.array()

    private fun floats(b: ByteArray): FloatArray {
        val fb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(fb.remaining()).also { fb.get(it) }
    }

    private fun cosine(a: FloatArray, b: FloatArray): Double {
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        return if (na == 0.0 || nb == 0.0) 0.0 else dot / sqrt(na * nb)
    }

    private companion object {
        const val BATCH = 32
    }
}
