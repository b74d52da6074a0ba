/*
 * Cleans raw screen text in a fixed order: NFKC folding, emoji-to-tag replacement via
 * EmojiLexicon, removal of invisible and emoji codepoints, bracket blanking, punctuation and
 * whitespace collapsing, edge trimming, and a length cap. The lexicon must run before the emoji
 * filter, because most of its symbols fall in the removed ranges. Its fullwidth-parenthesis tags
 * survive because those parentheses are not in the bracket set.
 */
package com.gartavan.secretary.text

/**
 * Cleans raw screen text before any rule/LLM work:
 * collapses whitespace, strips decoration brackets/emoji,
 * and bounds length.
 */
object Normalizer {

    // ONLY decorative brackets (corners, brackets, tortoise). Deliberately does NOT touch "()（）".
    private val DECOR_BRACKETS = charArrayOf(
        '【', '】', '[', ']', '〔', '〕', '〖', '〗', '「', '」', '『', '』',
        '<', '>', '《', '》', '〈', '〉', '﹝', '﹞', '｛', '｝', '{', '}'
    )
    private val BRACKET_SET = DECOR_BRACKETS.toHashSet()

    // Invisible/format controls that are never part of intended text.
    private fun isInvisible(cp: Int): Boolean =
        cp == 0x200B || cp == 0x200C || cp == 0x200D || cp == 0x2060 ||  // zero-width
        cp == 0xFEFF || cp == 0x00AD ||                                   // BOM / soft hyphen
        cp in 0x200E..0x200F ||                                            // bidi marks
        cp in 0x202A..0x202E || cp in 0x2066..0x2069 ||                    // bidi embedding
        cp in 0xFE00..0xFE0F ||                                            // variation selectors
        cp == 0x20E3 ||                                                    // combining keycap
        cp in 0xE000..0xF8FF                                              // private-use area

    // Emoji / pictograph ranges.
    private fun isEmoji(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF ||
        cp in 0x2600..0x27BF ||
        cp in 0x2B00..0x2BFF ||
        cp in 0x2190..0x21FF ||
        cp in 0x2300..0x23FF ||
        cp in 0x25A0..0x25FF ||
        cp in 0x2900..0x297F ||
        cp == 0x203C || cp == 0x2049 ||
        cp == 0x2122 || cp == 0x2139 ||
        cp == 0x3030 || cp == 0x303D ||
        cp == 0x3297 || cp == 0x3299

    fun clean(input: String, maxLen: Int = 600): String {
        // Blank input, including whitespace-only input, returns "" without further work.
        if (input.isBlank()) return ""
        // Fold fullwidth/compatibility forms first: ＜/＞ → < >, ０-９ → 0-9, etc.
        var s = java.text.Normalizer.normalize(input, java.text.Normalizer.Form.NFKC)
        // Decode commitment-bearing emoji into words before they are erased as "noise".
        s = EmojiLexicon.apply(s)
        // One pass over codepoints: drop invisibles and emoji.
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            // codePointAt joins surrogate pairs, so a supplementary emoji is tested and skipped as
            // one codepoint rather than as two halves.
            val cp = s.codePointAt(i)
            if (!(isInvisible(cp) || isEmoji(cp))) sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        s = sb.toString()
        // Brackets become spaces rather than vanishing, so words stay apart: "【通知】明天" turns into "
        // 通知 明天" and, after collapsing and trimming, "通知 明天".
        s = buildString(s.length) {
            for (ch in s) append(if (ch in BRACKET_SET) ' ' else ch)
        }
        // Collapse repeated punctuation ("！！！" -> "！", "。。。。" -> "。")
        s = s.replace(Regex("([!！?？。．.~～,，、;；:：])\\1+"), "$1")
        s = s.replace(Regex("[…]{2,}"), "…")
        // Mixed dash runs collapse too, e.g. "—-–" becomes "-".
        s = s.replace(Regex("[-—–]{2,}"), "-")
        // Collapse all whitespace variants to single space (ASCII + NBSP + ideographic)
        s = s.replace(Regex("[\\s\\u00A0\\u3000]+"), " ")
        // Drop whitespace before punctuation
        s = s.replace(Regex("\\s+([，。！？；：、,.!?;:])"), "$1")
        // Trim leading/trailing decoration: "· 明天" -> "明天"
        s = s.trim().trim(' ', '-', '|', '·', '•', '_', '=', '+', '*', '#')
        return truncate(s, maxLen)
    }

    private fun truncate(s: String, maxLen: Int): String {
        if (s.length <= maxLen) return s
        var end = maxLen
        // If the cut would leave a lone high surrogate, end backs up one char. The result is at
        // most maxLen chars plus "…": 601 chars with maxLen 600 become the first 600, minus
        // trailing spaces, plus the ellipsis.
        if (end > 0 && Character.isHighSurrogate(s[end - 1])) end--
        return s.substring(0, end).trimEnd() + "…"
    }

    /** Same cleaning as [clean], without a length cap. */
    fun cleanAll(input: String): String = clean(input, maxLen = Int.MAX_VALUE)
}
