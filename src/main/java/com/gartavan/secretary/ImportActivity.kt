/*
 * Receives shared or opened content, turns the intent into URIs, imports each one through
 * Core.library on Core.scope, then reports the counts by toast and finishes. collectUris reads the
 * intent by action. Shared plain text is first written to a cache file by textToFile so it follows
 * the same file path. Core.install must run before Core.scope or Core.library is used, because
 * this activity can start without the main screen.
 */
package com.gartavan.secretary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.gartavan.secretary.core.Core
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 系统分享入口。
 *
 * 在其他 App 里选文件 → 分享 → 选本应用，即把文件导入资料库。
 * 无界面，导入完成后 Toast 反馈并立即结束。
 *
 * 支持的分享动作：
 *  ACTION_SEND           单个文件（EXTRA_STREAM） / 纯文本（EXTRA_TEXT）
 *  ACTION_SEND_MULTIPLE  多个文件（EXTRA_STREAM 列表）
 *  ACTION_VIEW           直接打开文件
 */
class ImportActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // 确保核心已就绪。
        super.onCreate(savedInstanceState)
        Core.install(applicationContext)

        // The list is empty when the intent has no stream, no non-blank text and no data.
        val uris = collectUris(intent)
        if (uris.isEmpty()) {
            Toast.makeText(this, "没有收到文件", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        Toast.makeText(this, "正在导入 ${uris.size} 个文件…", Toast.LENGTH_SHORT).show()
        Core.scope.launch {
            // chunks sums r.count over successful imports only; e.g. two files giving 3 and 5
            // segments plus one failure give ok=2, chunks=8, fail=1.
            var ok = 0; var fail = 0; var chunks = 0
            for (u in uris) {
                val r = Core.library.ingestUri(u)
                if (r.ok) { ok++; chunks += r.count } else fail++
            }
            val msg = buildString {
                append("已导入 $ok 个文件")
                if (chunks > 0) append("，切出 $chunks 段")
                if (fail > 0) append("，$fail 个失败")
            }
            // The toast and finish must run on the UI thread, and Core.changed() is sent before
            // the activity closes.
            runOnUiThread {
                Toast.makeText(this@ImportActivity, msg, Toast.LENGTH_LONG).show()
                Core.changed()
                finish()
            }
        }
    }

    private fun collectUris(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()
        val out = mutableListOf<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // The elvis falls back to EXTRA_TEXT only when EXTRA_STREAM is absent; because +=
                // yields Unit, a present stream never also adds the text.
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { out += it }
                    ?: intent.getStringExtra(Intent.EXTRA_TEXT)?.let { textToFile(it)?.let { u -> out += u } }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.forEach { out += it }
            }
            Intent.ACTION_VIEW -> intent.data?.let { out += it }
            else -> intent.data?.let { out += it }
        }
        return out
    }

    /** 把分享来的纯文本落成临时 .txt，再按文件走导入流程。 */
    private fun textToFile(text: String): Uri? {
        if (text.isBlank()) return null
        // The stamp has only month, day, hour and minute, so text shared within the same minute
        // maps to the same file name.
        val stamp = SimpleDateFormat("MMdd-HHmm", Locale.CHINA).format(Date())
        val dir = File(cacheDir, "import").apply { mkdirs() }
        val f = File(dir, "分享文本-$stamp.txt")
        f.writeText(text)
        return Uri.fromFile(f)
    }
}
