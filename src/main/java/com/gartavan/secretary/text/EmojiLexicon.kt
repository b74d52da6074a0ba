/*
 * Turns a fixed set of status and pictograph symbols into bracketed Chinese tags, so their meaning
 * survives later emoji stripping; [apply] walks the pair list once and replaces each symbol
 * wherever it occurs.
 */
package com.gartavan.secretary.text

/**
 * Replaces a fixed list of action / status symbols with short Chinese tags
 * (已确认 / 取消 / 注意 / 重要 / …).
 *
 * Matching is by plain contains() over the exact codepoints of an explicit list.
 */
object EmojiLexicon {

    /**
     * Symbols match as exact strings, so surrogate-pair entries match as a unit; a symbol followed
     * by a variation selector still matches, and the selector is left behind.
     */
    private val pairs: List<Pair<String, String>> = listOf(
        "\u2705" to "（已确认）", // ✅
        "\u2611" to "（已确认）", // ☑
        "\u2714" to "（已确认）", // ✔
        "\u221A" to "（已确认）", // √
        "\u274C" to "（取消）",   // ❌
        "\u274E" to "（取消）",   // ❎
        "\u2716" to "（取消）",   // ✖
        "\u2717" to "（取消）",   // ✗
        "\u26A0" to "（注意）",   // ⚠
        "\u2757" to "（重要）",   // ❗
        "\u2755" to "（重要）",   // ❕
        "\u203C" to "（重要）",   // ‼
        "\u2753" to "（待确认）", // ❓
        "\u2754" to "（待确认）", // ❔
        "\uD83D\uDD34" to "（紧急）", // 🔴
        "\uD83D\uDFE5" to "（紧急）", // 🟥
        "\uD83D\uDCC5" to "（日期）", // 📅
        "\uD83D\uDDD3" to "（日期）", // 🗓
        "\u23F0" to "（时间）",   // ⏰
        "\uD83D\uDD50" to "（时间）", // 🕐
        "\uD83D\uDCCD" to "（地点）", // 📍
        "\uD83D\uDCB0" to "（费用）", // 💰
        "\uD83D\uDCB4" to "（费用）", // 💴
        "\uD83D\uDCE2" to "（通知）", // 📢
        "\uD83D\uDCE3" to "（通知）", // 📣
        "\uD83D\uDC49" to "（见下）", // 👉
        "\u260E" to "（电话）",   // ☎
        "\uD83D\uDCDE" to "（电话）"  // 📞
    )

    fun apply(text: String): String {
        var out = text
        for ((symbol, label) in pairs) {
            // Every occurrence is replaced, e.g. "✅✅" becomes "（已确认）（已确认）"; the contains() check
            // avoids building a new string when the symbol is absent.
            if (out.contains(symbol)) out = out.replace(symbol, label)
        }
        return out
    }
}
