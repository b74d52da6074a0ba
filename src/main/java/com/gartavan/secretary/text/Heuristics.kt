/*
 * Classifies chat text with regex and substring rules: [isNoise] rejects acknowledgements,
 * placeholders and system notices, [looksEventful] builds on it to accept text with time hints or
 * event words, [splitSender] separates a "name: body" prefix, and [isIgnored] filters by user
 * keywords. The objects hold no mutable state. The patterns list ASCII colons alongside fullwidth
 * ones, so they accept text before or after NFKC folding.
 */
package com.gartavan.secretary.text

/**
 * Cheap rules that flag messages looking like coordination (dates/times/event words)
 * and drop obvious noise (acks, stickers, recalls).
 */
object Heuristics {

    // Time/date hints. Lenient on purpose.
    // An hour needs a digit plus 点/时; other hints need a colon, a day marker, a weekday
    // or a Chinese day word (今天/明天/下周/月底 …). Single-digit hours are covered.
    private val TIME_HINT = Regex(
        "(\\d{1,2}\\s*[:：]\\s*\\d{2})|" +                  // 14:30 / 3：00
        "(\\d{1,2}\\s*[点时])|" +                              // 3点 / 9时 (digit required)
        "(\\d{1,2}\\s*[月/]\\s*\\d{1,2})|" +                 // 5/20 / 10月3
        "(\\d{1,2}\\s*[日号])|" +                              // 30号 / 5日
        "(周[一二三四五六日天])|" +                          // 周五
        "(星期[一二三四五六日天])|" +                        // 星期五
        "(礼拜[一二三四五六日天])|" +
        "(今天|今日|明天|明日|后天|大后天|今晚|明晚|下周|本周|这周|月底|月初|周末)"
    )

    // Event verbs — weak signal alone, strong when combined with a time hint.
    private val EVENT_WORD = Regex(
        "(开会|会议|例会|班会|活动|讲座|报告|答辩|面试|聚餐|聚会|饭局|约饭|考试|测验|" +
        "补考|体检|报名|签到|集合|出发|上课|课程|培训|值班|排班|截止|提交|交材料|" +
        "领取|缴费|典礼|比赛|演出|展览|宣讲|安排|日程|提醒|别忘|记得|准时|不见不散)"
    )

    // Pure noise: if the whole message matches one of these, it is dropped.
    private val PURE_NOISE = listOf(
        Regex("^(收到|好的?|好滴|嗯+|哦+|噢+|ok|Ok|OK|行|可以|谢谢|谢啦|辛苦了?|在吗|在不在|早|早上好|晚安|哈哈+|嘿嘿+|么么|666|1|\\+1|顶|赞)$"),
        Regex("^\\[[^\\]]{1,8}]$"),       // [表情] [图片] [语音]
        Regex("^\\d{2,6}$")                 // lone short number
    )

    // Substrings that indicate a non-content message worth skipping.
    private val NOISE_CONTAINS = listOf(
        "撤回了一条消息", "以上是打招呼的内容", "该消息已被删除", "对方正在输入", "消息已发出，但被对方拒收"
    )

    /** True if the message even plausibly describes a schedulable event. */
    fun looksEventful(clean: String): Boolean {
        // Noise is rejected first, so "[会议]" or "收到" never counts, even when it contains an event
        // word.
        if (isNoise(clean)) return false
        if (clean.length < 3) return false
        val hasTime = TIME_HINT.containsMatchIn(clean)
        // Counts every non-overlapping event-word match: "明天开会" has a time hint and one verb, so
        // it passes; "报名截止" has two verbs and passes without any time hint.
        val verbCount = EVENT_WORD.findAll(clean).count()
        // A time hint with at least one event verb, a time hint in a longer message, or several event verbs.
        return (hasTime && verbCount >= 1) || (hasTime && clean.length >= 10) || verbCount >= 2
    }

    /** True if the message is pure chat/noise. */
    fun isNoise(clean: String): Boolean {
        val t = clean.trim()
        if (t.isEmpty()) return true
        // Whole-string match after trimming: "好" and "好的" both fit 好的?, "[图片]" fits the bracket
        // rule, and "12345" fits the lone-number rule.
        if (PURE_NOISE.any { it.matches(t) }) return true
        if (NOISE_CONTAINS.any { t.contains(it) }) return true
        return false
    }

    /**
     * Split a chat line into sender + body when it looks like "张三: xxxx" or "张三：xxxx"
     * or "张三:『xxx』". Returns null if it doesn't look like a named-sender line.
     */
    fun splitSender(text: String): Pair<String, String>? {
        // The sender is everything before the first colon, up to 24 chars with no newline, so "张三:
        // 明天14:30开会" yields ("张三", "明天14:30开会"). Neither group crosses a line break, so text with
        // a newline before its end gives null.
        val m = Regex("^([^:：\\n]{1,24})[:：]\\s*(.+)$").find(text) ?: return null
        val who = m.groupValues[1].trim()
        val body = m.groupValues[2].trim()
        if (who.isEmpty() || body.isEmpty()) return null
        // A colon between two digits is a clock time ("明天14:30开会"), not the end of a sender.
        if (who.last().isDigit() && body.first().isDigit()) return null
        // Reject if "sender" looks like a label rather than a name (e.g. "时间:", "地点:", "主题:").
        val labelLike = setOf("时间", "地点", "主题", "内容", "备注", "注意", "通知")
        if (who in labelLike) return null
        return who to body
    }

    /** True if either the title (chat) or sender contains any of the user's ignore keywords. */
    fun isIgnored(chat: String, sender: String, keywords: List<String>): Boolean {
        if (keywords.isEmpty()) return false
        val haystack = "$chat $sender"
        // The isNotEmpty guard matters because every string contains "", so an empty keyword would
        // otherwise ignore every message.
        return keywords.any { it.isNotEmpty() && haystack.contains(it, ignoreCase = true) }
    }
}
