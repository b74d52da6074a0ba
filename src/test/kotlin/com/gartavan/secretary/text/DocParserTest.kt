/*
 * Checks DocParser.extract on each format built in memory, on PDF text through PdfBox-Android, and
 * the sizing and overlap of DocParser.chunk. The office formats are written by the zip helper as
 * archives holding only the XML parts that the parser reads. The PDF is generated with one line of
 * Helvetica text.
 */
package com.gartavan.secretary.text

import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class DocParserTest {
    /**
     * Each name and text pair becomes a zip entry in UTF-8, Kotlin's default for toByteArray. The
     * stream is closed by use before the bytes are taken, so the archive is complete.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, x) -> z.putNextEntry(ZipEntry(n)); z.write(x.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    @Test fun extractsEachFormat() {
        // The bytes are GBK, not UTF-8, so the text comes back only if the encoding is detected.
        assertEquals("明天开会", DocParser.extract("a.txt", "明天开会".toByteArray(Charset.forName("GBK"))))
        // The upper-case extension still counts as HTML; the script body is dropped, tags are
        // removed, the entity is decoded and the newline is kept.
        assertEquals("标题\n正文 & 更多", DocParser.extract("a.HTML", "<h1>标题</h1>\n<script>x()</script><p>正文 &amp; 更多</p>".toByteArray()))
        // Each w:p becomes a line and w:tab becomes a space.
        assertEquals("第一段\n第二 段", DocParser.extract("a.docx",
            zip("word/document.xml" to "<w:p><w:r><w:t>第一段</w:t></w:r></w:p><w:p><w:t>第二</w:t><w:tab/><w:t>段</w:t></w:p>")))
        // The cell value 0 picks the first shared string.
        assertEquals("共享串", DocParser.extract("a.xlsx", zip("xl/sharedStrings.xml" to "<sst><si><t>共享串</t></si></sst>",
            "xl/worksheets/sheet1.xml" to "<row><c><v>0</v></c></row>")))
        // a workbook without shared strings falls back to its sheets' inline text
        assertEquals("42 内联", DocParser.extract("b.xlsx",
            zip("xl/worksheets/sheet1.xml" to "<row><c><v>42</v></c><c t=\"inlineStr\"><is><t>内联</t></is></c></row>")))
        assertEquals("幻灯片一", DocParser.extract("a.pptx", zip("ppt/slides/slide1.xml" to "<a:p><a:t>幻灯片一</a:t></a:p>")))
        // Bytes that are not a zip give null rather than an exception, and so does an empty text
        // file.
        assertNull(DocParser.extract("a.docx", "not a zip".toByteArray()))
        assertNull(DocParser.extract("a.txt", ByteArray(0)))
        assertTrue(DocParser.supported("Report.DOCX")); assertFalse(DocParser.supported("a.exe"))
    }

    @Test fun extractsPdf() {
        // PdfBox-Android needs this init with a context before it loads documents or fonts.
        PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext())
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { doc ->
                val page = PDPage(); doc.addPage(page)
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12f); cs.newLineAtOffset(50f, 700f)
                    cs.showText("Meeting at 3pm"); cs.endText()
                }
                doc.save(out)
            }
        }.toByteArray()
        assertEquals("Meeting at 3pm", DocParser.extract("a.pdf", pdf))
    }

    @Test fun chunksWithOverlap() {
        val paras = (1..10).joinToString("\n") { "段落$it " + "字".repeat(90) }
        val chunks = DocParser.chunk(paras, size = 300, overlap = 50)
        // Ten paragraphs of about 95 characters each exceed 300 several times over, so there are
        // more than three chunks, and none is longer than size plus overlap.
        assertTrue(chunks.size > 3 && chunks.all { it.length <= 350 })
        // Because of the overlap, the first chunk ends with the second chunk's text up to its
        // first newline.
        assertTrue(chunks[0].endsWith(chunks[1].substringBefore('\n')))
        // With size 5 and overlap 2, each chunk starts 3 characters after the last one: abcde,
        // defgh, ghijk.
        assertEquals(listOf("abcde", "defgh", "ghijk"), DocParser.chunk("abcdefghijk", size = 5, overlap = 2))
        // Input that is only whitespace yields no chunks.
        assertTrue(DocParser.chunk(" \n ").isEmpty())
    }
}
