/*
 * Checks UpdateChecker.fetch against a StandInServer feed. With versionCode 7, the feed yields
 * Info holding 7 and a download URL under the server. A missing path fails with the HTTP 404
 * message, and a non-URL fails with some non-blank message. The server is stopped in finally, even
 * when an assertion fails.
 */
package com.gartavan.secretary.net

import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check of the settings screen against the stand-in feed. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @Test fun readsTheFeedAndFailsWithAMessage() = runBlocking {
        val srv = StandInServer().start()
        try {
            srv.versionCode = 7
            assertEquals(UpdateChecker.Info(7, "${srv.url}/download/secretary-7.apk"),
                UpdateChecker.fetch("${srv.url}/update.json").getOrThrow())
            // currentVersionCode reads the installed test app's version, which is 1 here.
            assertEquals(1, UpdateChecker.currentVersionCode(ApplicationProvider.getApplicationContext()))
            assertEquals("更新地址返回 HTTP 404", UpdateChecker.fetch("${srv.url}/nope.json").exceptionOrNull()?.message)
            assertTrue(UpdateChecker.fetch("not a url").exceptionOrNull()?.message.orEmpty().isNotBlank())
        } finally {
            srv.stop()
        }
    }
}
