/*
 * Drives ImportActivity with share intents under Robolectric and reads the toast it leaves. It
 * covers a plain text share, a multi-file share that holds one file expected to fail, and a share
 * with no payload. share blocks until the activity finishes, so each assertion sees the final
 * toast and library state.
 */
package com.gartavan.secretary

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** files and text shared to the app land in the library, with the counts in a toast. */
@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {
    /**
     * Import ends asynchronously, so this loop idles the main looper and sleeps until the activity
     * is finishing, and fails after ten seconds rather than hanging the run.
     */
    private fun share(intent: Intent): String {
        val a = Robolectric.buildActivity(ImportActivity::class.java, intent).setup().get()
        val end = System.nanoTime() + 10_000_000_000L
        while (!a.isFinishing) { check(System.nanoTime() < end) { "import did not finish" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun sharedTextAndFilesLandInTheLibrary() {
        val dir = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir
        assertEquals("已导入 1 个文件，切出 1 段",
            share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "周五下午3点在A座开项目评审会")))
        val files = arrayListOf(Uri.fromFile(File(dir, "笔记.md").apply { writeText("# 课程安排\n周三上午上课") }),
            Uri.fromFile(File(dir, "setup.exe").apply { writeBytes(byteArrayOf(1, 2, 3)) }),
            Uri.fromFile(File(dir, "名单.csv").apply { writeText("姓名,电话\n张三,123") }))
        // Of the three files only setup.exe is expected to fail, so the toast counts two imported
        // files and one failure.
        assertEquals("已导入 2 个文件，切出 2 段，1 个失败",
            share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)))
        // Shared text is stored under a generated name that begins with 分享文本, so it is filtered
        // out here and checked on the next line.
        assertEquals(listOf("名单.csv", "笔记.md"), Core.library.docs().map { it.name }.filter { !it.startsWith("分享文本") }.sorted())
        assertTrue(Core.library.docs().any { it.name.startsWith("分享文本") })
        // An ACTION_SEND with neither text nor stream must still finish, with the no-file toast.
        assertEquals("没有收到文件", share(Intent(Intent.ACTION_SEND)))
    }
}
