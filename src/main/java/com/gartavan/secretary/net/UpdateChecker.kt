/*
 * Reads the update feed: GET {updateUrl} → JSON with versionCode and apkUrl. The settings screen compares
 * versionCode with the installed build (currentVersionCode) and offers apkUrl as the download link.
 */
package com.gartavan.secretary.net

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateChecker {

    data class Info(val versionCode: Int, val apkUrl: String)

    suspend fun fetch(url: String): Result<Info> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(url.trim()).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 8000
                conn.readTimeout = 15000
                val code = conn.responseCode
                if (code != 200) throw IllegalStateException("更新地址返回 HTTP $code")
                val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                Info(o.getInt("versionCode"), o.optString("apkUrl").trim())
            } finally {
                conn.disconnect()
            }
        }
    }

    fun currentVersionCode(ctx: Context): Int =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0)).toInt()
}
