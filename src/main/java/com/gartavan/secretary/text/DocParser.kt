/*
 * Turns uploaded file bytes into plain text and splits that text into overlapping chunks. extract
 * picks a reader by file extension: ZIP-based Office files go through zipXmlText and then
 * xmlToText and unescape, PDFs go through PDFBox, and everything else goes through decodeText.
 * Every result is then passed through tidy. The object is stateless. chunk works on its own input
 * string, usually the output of extract.
 */
package com.gartavan.secretary.text

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream

/**
 * Local text extraction: plain-text formats, the Office XML formats docx/xlsx/pptx
 * (read as ZIP+XML) and PDF via PDFBox.
 */
object DocParser {
    /**
     * Extensions listed here but not handled by a case in extract are read as plain text through
     * decodeText.
     */
    val SUPPORTED = listOf(
        "txt", "md", "markdown", "csv", "tsv", "json", "html", "htm", "xml", "log", "ini", "yml", "yaml",
        "py", "kt", "java", "js", "ts", "css", "docx", "xlsx", "pptx", "pdf",
    )

    /**
     * Takes the text after the last dot and lowercases it, so "Report.DOCX" gives "docx".
     */
    fun extensionOf(name: String): String =
        name.substringAfterLast('.', "").lowercase()

    /**
     * Callers can use this to reject a file before reading its bytes.
     */
    fun supported(name: String): Boolean = extensionOf(name) in SUPPORTED

    /** Extracts plain text; returns null for empty input, blank results or on failure. */
    fun extract(name: String, bytes: ByteArray): String? {
        if (bytes.isEmpty()) return null
        return try {
            val text = when (extensionOf(name)) {
                "docx" -> zipXmlText(bytes, listOf("word/document.xml"), wordMode = true)
                "xlsx" -> zipXmlText(bytes, listOf("xl/sharedStrings.xml")).ifBlank { zipXmlText(bytes) }
                "pptx" -> zipXmlText(bytes)
                "pdf" -> pdfText(bytes)
                "html", "htm", "xml" -> xmlToText(decodeText(bytes))
                else -> decodeText(bytes)
            }
            // Text is tidied before the blank check, so input made only of whitespace or tags
            // returns null.
            text?.let(::tidy)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // Every failure becomes null, so callers cannot tell a broken file from an empty one.
            null
        }
    }

    /** PDFBox text extraction; encrypted documents yield null and only the first PDF_MAX_PAGES pages are read. */
    private fun pdfText(bytes: ByteArray): String? {
        var doc: PDDocument? = null
        return try {
            doc = PDDocument.load(bytes)
            // This early return still runs the finally block, so the document is closed.
            if (doc.isEncrypted) return null
            val stripper = PDFTextStripper().apply {
                sortByPosition = true
                val n = doc.numberOfPages
                // Only documents longer than PDF_MAX_PAGES get an explicit page range. Shorter
                // ones keep the stripper's default full range.
                if (n > PDF_MAX_PAGES) { startPage = 1; endPage = PDF_MAX_PAGES }   // pages are 1-based
            }
            stripper.getText(doc)
        } catch (_: Throwable) { null }      // any failure, including Errors, yields null
        finally { runCatching { doc?.close() } }
    }

    private const val PDF_MAX_PAGES = 300

    private fun decodeText(bytes: ByteArray): String {
        // Try strict UTF-8 first; fall back to GBK when it fails or has many replacement characters.
        val utf8 = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrNull()
        // The strict decoder throws on malformed bytes, which makes utf8 null. A valid decode is
        // still rejected when it holds 5 or more U+FFFD characters, while 4 are accepted.
        if (utf8 != null && utf8.count { it == '\uFFFD' } < 5) return utf8
        // If GBK decoding fails, the UTF-8 result is used if there is one, and otherwise the empty
        // string.
        return runCatching { String(bytes, Charset.forName("GBK")) }.getOrNull()
            ?: utf8 ?: ""
    }

    /** Concatenates the text of the wanted XML entries; with no entries given, all slides, sheets and shared strings. */
    private fun zipXmlText(bytes: ByteArray, entries: List<String>? = null, wordMode: Boolean = false): String {
        val sb = StringBuilder()
        ZipInputStream(bytes.inputStream()).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                val n = e.name
                // A given list must match entry names exactly. A null list selects slides,
                // worksheets and shared strings by pattern.
                val wanted = entries?.contains(n) ?: (
                    n.startsWith("ppt/slides/slide") && n.endsWith(".xml") ||
                        n.startsWith("xl/worksheets/sheet") && n.endsWith(".xml") ||
                        n == "xl/sharedStrings.xml"
                    )
                if (wanted && !e.isDirectory) {
                    // Stop reading an entry once it exceeds about 8 MiB
                    val buf = ByteArrayOutputStream()
                    val tmp = ByteArray(8192)
                    while (true) {
                        val c = zin.read(tmp)
                        if (c <= 0) break
                        buf.write(tmp, 0, c)
                        // The cap is checked after each write, so the buffer can go past 8 MiB by
                        // up to one 8192-byte read. The rest of the entry is skipped by
                        // closeEntry.
                        if (buf.size() > 8L * 1024 * 1024) break
                    }
                    val xml = buf.toByteArray().toString(Charset.forName("UTF-8"))
                    // A newline after each entry keeps the text of different parts from running
                    // together.
                    sb.append(xmlToText(xml, wordMode)).append('\n')
                }
                zin.closeEntry()
                e = zin.nextEntry
            }
        }
        return sb.toString()
    }

    /** Simple XML stripping: turns paragraph, row and cell ends into line breaks or tabs, then drops all tags. */
    fun xmlToText(xml: String, wordMode: Boolean = false): String {
        var s = xml
        if (wordMode) {
            // The structural tags must be replaced before the generic tag strip below removes
            // them, or paragraph and cell boundaries would be lost.
            s = s.replace(Regex("</w:p>"), "\n")   // Word paragraph end
            s = s.replace(Regex("<w:tab[^>]*/>"), "\t")   // Word tab
            s = s.replace(Regex("<w:br[^>]*/>"), "\n")
        } else {
            s = s.replace(Regex("</si>"), "\n")           // one shared string each
            s = s.replace(Regex("</a:p>"), "\n")          // PPT paragraph end
            s = s.replace(Regex("</row>"), "\n")
            s = s.replace(Regex("</c>"), "\t")            // Excel cell separator
        }
        // Drop script/style blocks with their content, then all remaining tags
        s = s.replace(Regex("<(script|style)[^>]*>[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<[^>]+>"), "")
        return unescape(s)
    }

    /** Decodes named XML entities and numeric character references (&#23545;) */
    private fun unescape(str: String): String {
        // "&amp;" is decoded last, after the numeric references too, so "&amp;lt;" becomes the
        // literal "&lt;" and "&amp;#38;" the literal "&#38;".
        var s = str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'")
        s = s.replace(Regex("&#(x?)([0-9a-fA-F]+);")) { m ->
            val code = if (m.groupValues[1] == "x") m.groupValues[2].toInt(16) else m.groupValues[2].toInt()
            runCatching { String(Character.toChars(code)) }.getOrDefault("")
        }
        return s.replace("&amp;", "&")
    }

    /** Normalizes line endings and whitespace and collapses runs of blank lines. */
    private fun tidy(s: String): String =
        s.replace("\r\n", "\n").replace('\r', '\n').replace('\u0000', ' ')
            .lines().joinToString("\n") { it.replace(Regex("[ \\t\\u00A0]+"), " ").trim() }
            .replace(Regex("\\n{3,}"), "\n\n").trim()

    /**
     * Splits text into chunks of about [size] characters along paragraph boundaries.
     * Each new chunk starts with the last [overlap] characters of the previous one.
     */
    fun chunk(text: String, size: Int = 700, overlap: Int = 100): List<String> {
        // Paragraphs are trimmed and empty ones dropped. If nothing is left, the result is an
        // empty list.
        val paras = text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        if (paras.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (p in paras) {
            // The cur.isNotEmpty() check lets a first paragraph longer than size start a chunk
            // without emitting an empty chunk first.
            if (cur.isNotEmpty() && cur.length + p.length > size) {
                out.add(cur.toString())
                // Start the next chunk with the tail of the current one to keep context
                val tail = cur.toString().takeLast(overlap)
                cur.clear()
                if (tail.isNotBlank()) cur.append(tail).append('\n')
            }
            // Only paragraphs longer than twice size are sliced. With size 700 and overlap 100, a
            // 1500-character paragraph gives the slices [0,700), [600,1300) and [1200,1500).
            if (p.length > size * 2) {
                // Very long paragraph: cut into fixed-size overlapping slices. The tail held in cur
                // was already emitted before them, so it is dropped rather than placed after them.
                cur.clear()
                var i = 0
                while (i < p.length) {
                    val end = minOf(p.length, i + size)
                    // Slices go straight to out.
                    out.add(p.substring(i, end))
                    if (end == p.length) break
                    // The i + 1 floor keeps the loop moving even when overlap is at least size.
                    i = maxOf(end - overlap, i + 1)
                }
            } else {
                cur.append(p).append('\n')
            }
        }
        if (cur.isNotBlank()) out.add(cur.toString())
        // Trimming removes the trailing newlines, and the filter drops any chunk that is only
        // whitespace.
        return out.map { it.trim() }.filter { it.isNotBlank() }
    }
}
