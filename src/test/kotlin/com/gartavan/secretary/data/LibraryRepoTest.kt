/*
 * Exercises LibraryRepo on a Db built per test instance. It covers ingesting txt, docx and md
 * files, refusing duplicates and unsupported types, keyword and semantic search and how search
 * merges them, pinned text, deletion, and rebuilding embeddings. It also covers scanning a
 * document tree and later importing only new files, and opening a database left at version 5.
 * StandInServer serves embeddings only in the semantic test, after the embed settings point at it.
 */
package com.gartavan.secretary.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import com.gartavan.secretary.stubs.LocalFolderDocumentsProvider
import com.gartavan.secretary.stubs.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryRepoTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val settings = Settings(ctx)
    private val lib = LibraryRepo(ctx, Db(ctx), settings)
    private val dir = File(ctx.cacheDir, "lib").apply { mkdirs() }
    private val expense = "报销流程：先在系统里填写报销单，附上发票，再请部门主管签字，最后交给财务。"
    private val review = "周五下午三点在三楼会议室开项目评审会，请带上电脑和进度报告。"

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * put creates parent folders first, so nested names such as sub/b.docx work.
     */
    private fun put(name: String, bytes: ByteArray, into: File = dir) = File(into, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    private fun ingest(name: String, bytes: ByteArray) = runBlocking { lib.ingestUri(Uri.fromFile(put(name, bytes))) }
    /**
     * Builds a zip that holds only word/document.xml with one paragraph of text, which is enough
     * for ingest to read it as a .docx.
     */
    private fun docx(text: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("word/document.xml")); it.write("<w:p><w:t>$text</w:t></w:p>".toByteArray()) }
    }.toByteArray()
    private fun names(hits: List<LibHit>) = hits.map { it.docName }

    @Test fun ingestRefusalsKeywordSearchPinnedAndDelete() {
        // The short expense text yields one chunk.
        assertEquals(1, ingest("a.txt", expense.toByteArray()).count)
        assertTrue(ingest("b.docx", docx(review)).ok)
        // The same bytes under a new name are refused as already imported, so the duplicate check
        // does not depend on the file name.
        val copy = ingest("copy.txt", expense.toByteArray())
        assertFalse(copy.ok); assertTrue(copy.message, copy.message.contains("已经导入过"))
        val exe = ingest("tool.exe", byteArrayOf(1, 2))
        assertFalse(exe.ok); assertTrue(exe.message, exe.message.contains("不支持"))

        val docs = lib.docs()
        // docs() lists b.docx, the later import, first.
        assertEquals(listOf("b.docx", "a.txt"), docs.map { it.name })
        assertEquals(2, lib.chunksOf(docs))
        // The question shares wording only with the expense text, so keyword search hits a.txt
        // alone.
        assertEquals(listOf("a.txt"), names(lib.keywordSearch("报销单找谁签字", 4)))
        assertEquals(listOf("b.docx"), names(runBlocking { lib.search("项目评审 会议室", 4) }))

        // With nothing pinned the text is empty. Pinning b gives its name in full-width brackets,
        // a newline, then its text.
        assertEquals("", lib.pinnedText())
        // b starts unpinned, so toggleDocPinned returns true here.
        assertTrue(lib.toggleDocPinned(docs[0].id))
        assertEquals("（b.docx）\n$review", lib.pinnedText())

        // Deleting a.txt also removes its chunks from keyword search and frees its content, so
        // copy.txt can then be imported.
        lib.delete(docs[1].id)
        assertEquals(listOf("b.docx"), lib.docs().map { it.name })
        assertTrue(lib.keywordSearch("报销单", 4).isEmpty())
        assertTrue(ingest("copy.txt", expense.toByteArray()).ok)
        lib.clearAll()
        assertTrue(lib.docs().isEmpty())
    }

    @Test fun semanticSearchMergingAndRebuild() {
        val server = StandInServer().start()
        try {
            ingest("a.txt", expense.toByteArray())
            // Before any embed endpoint is set, rebuildEmbeddings returns -1 to 0.
            assertEquals(-1 to 0, lib.rebuildEmbeddings(ctx, settings) { _, _ -> })
            settings.embedBaseUrl = "${server.url}/v1"; settings.embedModel = "bge-m3"; settings.embedKey = server.key
            // b.docx is ingested after the embed settings are set, so only b gets a vector at
            // ingest time.
            ingest("b.docx", docx(review))

            // only b has a vector: one semantic hit, so keyword hits are merged in after it
            assertEquals(listOf("b.docx", "a.txt"), names(runBlocking { lib.search("报销单找谁签字", 4) }))
            // a one-character question is not searched at all
            assertTrue(lib.semanticSearch("会", 4).isNotEmpty())
            // semanticSearch itself still returns hits for 会; only search skips such a short
            // question.
            assertTrue(runBlocking { lib.search("会", 4) }.isEmpty())

            val seen = mutableListOf<Pair<Int, Int>>()
            // The rebuild embeds the one chunk still without a vector, reports progress once as 1
            // of 1 and returns 1 to 1. A second run finds nothing left and returns 0 to 0.
            assertEquals(1 to 1, lib.rebuildEmbeddings(ctx, settings) { d, all -> seen += d to all })
            assertEquals(listOf(1 to 1), seen)
            assertEquals(0 to 0, lib.rebuildEmbeddings(ctx, settings) { _, _ -> })

            // Both documents now have vectors, so each question ranks its own document first.
            assertEquals("a.txt", lib.semanticSearch("报销单找谁签字", 2).first().docName)
            assertEquals("b.docx", lib.semanticSearch("项目评审会在哪个会议室", 2).first().docName)
            // two semantic hits: keyword search is not asked
            assertEquals(listOf("a.txt", "b.docx"), names(runBlocking { lib.search("报销单找谁签字", 4) }))
        } finally {
            server.stop()
        }
    }

    @Test fun scanTreeThenImportOnlyNewFiles() {
        val folder = File(ctx.cacheDir, "tree")
        put("a.txt", expense.toByteArray(), folder)
        put("sub/b.docx", docx(review), folder)
        put("c.exe", byteArrayOf(1), folder)
        put(".hidden.txt", "隐藏".toByteArray(), folder)
        // register serves folder through LocalFolderDocumentsProvider under that authority and
        // returns the tree Uri that scanTree reads.
        val tree = LocalFolderDocumentsProvider.register("com.gartavan.secretary.test.docs", folder)

        val r = runBlocking { lib.scanTree(tree) }
        // The scan reaches into sub/ and skips .hidden.txt without counting it. c.exe is the one
        // skipped file named in the message.
        assertEquals(LibraryRepo.Ingest(true, "导入了 2 个文件，1 个跳过（c.exe）", 2), r)
        assertEquals(setOf("a.txt", "b.docx"), lib.docs().map { it.name }.toSet())

        settings.libraryTree = tree.toString()
        put("d.md", "# 新笔记\n下周一交周报".toByteArray(), folder)
        // importNewFromTree reads the tree from settings.libraryTree. Between the two calls the
        // first field drops from 1 to 0, since d.md is already imported.
        assertEquals(LibraryRepo.TreeImport(1, 1, 0), runBlocking { lib.importNewFromTree(ctx) })
        assertEquals(LibraryRepo.TreeImport(0, 1, 0), runBlocking { lib.importNewFromTree(ctx) })
        assertEquals(3, lib.docs().size)
    }

    @Test fun upgradeFromVersion5KeepsRows() {
        // Creates gartavan.db by hand with the version-5 tables before lib first touches the
        // database, so Db's upgrade runs on first access.
        val path = ctx.getDatabasePath("gartavan.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { d ->
            d.execSQL("CREATE TABLE lib_docs (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, size INTEGER NOT NULL DEFAULT 0, " +
                "chunks INTEGER NOT NULL DEFAULT 0, dkey TEXT NOT NULL UNIQUE, added_at INTEGER NOT NULL, pinned INTEGER NOT NULL DEFAULT 0)")
            d.execSQL("CREATE TABLE lib_chunks (id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id INTEGER NOT NULL, seq INTEGER NOT NULL DEFAULT 0, text TEXT NOT NULL DEFAULT '', vec BLOB)")
            d.execSQL("INSERT INTO lib_docs (name, chunks, dkey, added_at, pinned) VALUES ('旧.txt', 1, 'k', 1, 1)")
            d.execSQL("INSERT INTO lib_chunks (doc_id, text) VALUES (1, '旧的固定资料')")
            d.version = 5
        }
        // The old row keeps its pinned flag, and the last two fields come back as "" and "ok" for
        // columns the version-5 table lacked.
        assertEquals(LibDoc(1, "旧.txt", 0, 1, 1, true, "", "ok"), lib.docs().single())
        assertEquals("（旧.txt）\n旧的固定资料", lib.pinnedText())
    }
}
