/*
 * Checks that Settings trims apiKey, stores it encrypted in the gartavan_settings preferences, and
 * deletes it when given blank input. It also checks that a blacklist entry containing a comma is
 * added once and removed as one name. AndroidKeyStoreStandIn is installed before each test.
 */
package com.gartavan.secretary.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.gartavan.secretary.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsKeyTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test fun apiKeyIsStoredEncryptedAndBlankRemovesIt() {
        val s = Settings(ctx)
        assertFalse(s.hasApiKey())
        s.apiKey = " sk-秘密123 "
        assertEquals("sk-秘密123", s.apiKey)
        assertTrue(s.hasApiKey())
        // A fresh Settings instance reads the same key, so the value comes back from preferences
        // and not from memory.
        assertEquals("sk-秘密123", Settings(ctx).apiKey)
        val stored = ctx.getSharedPreferences("gartavan_settings", Context.MODE_PRIVATE).all
        // No stored preference value may contain the plain "sk-" prefix.
        assertFalse(stored.values.any { it.toString().contains("sk-") })
        s.apiKey = "  "
        assertFalse(s.hasApiKey())
        // A blank key removes the entry entirely, leaving the preferences empty.
        assertTrue(ctx.getSharedPreferences("gartavan_settings", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test fun blacklistAddsAndRemovesANameWithAComma() {
        val s = Settings(ctx)
        s.blacklist = "广告"
        // "张三,李四" is added twice but kept once. blackList() splits it into two names, while
        // isBlacklisted and removeFromBlacklist treat it as a single entry.
        s.addToBlacklist("张三,李四")
        s.addToBlacklist("张三,李四")
        assertEquals(listOf("广告", "张三", "李四"), s.blackList())
        assertTrue(s.isBlacklisted("张三,李四"))
        s.removeFromBlacklist("张三,李四")
        assertEquals(listOf("广告"), s.blackList())
        assertFalse(s.isBlacklisted("张三,李四"))
    }
}
