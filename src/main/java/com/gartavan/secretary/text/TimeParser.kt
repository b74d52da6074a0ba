/*
 * Turns a Chinese phrase into a concrete time range in epoch milliseconds. It first resolves a day
 * from relative words, absolute dates, weekdays or a weekend word, then a clock time or hour
 * range, then applies a period word such as 下午 to fix the 12-hour ambiguity. It returns an
 * hour-long (or ranged) TimeSpec when an hour is found, a midnight-to-midnight TimeSpec when only
 * a day is found, and null when neither is found. All dates are resolved relative to the passed-in
 * `now` and its zone.
 */
package com.gartavan.secretary.text

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Extracts a time SPEC (day + optional clock time + optional end time) from Chinese natural language.
 * Intentionally conservative: returns null unless it finds a day reference OR a clock time.
 * Produces an exact start/end range.
 */
object TimeParser {

    /**
     * '十' is stored as 10 here, but cnNum reads it by position as a tens marker, so this value is
     * only used when 十 is not the split point.
     */
    private val CN = mapOf('零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4,
        '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9, '十' to 10)
    /**
     * Both '日' and '天' map to Sunday, so 周日 and 星期天 resolve the same way.
     */
    private val WEEKDAY = mapOf('一' to DayOfWeek.MONDAY, '二' to DayOfWeek.TUESDAY, '三' to DayOfWeek.WEDNESDAY,
        '四' to DayOfWeek.THURSDAY, '五' to DayOfWeek.FRIDAY, '六' to DayOfWeek.SATURDAY,
        '日' to DayOfWeek.SUNDAY, '天' to DayOfWeek.SUNDAY)

    // period words with a typical hour; only the word is used to disambiguate 12-hour phrases
    private val PERIODS = listOf(
        "凌晨" to 0, "清晨" to 6, "早上" to 7, "早晨" to 7, "上午" to 9, "中午" to 12,
        "下午" to 14, "傍晚" to 18, "晚上" to 19, "夜里" to 20, "夜间" to 20, "深夜" to 23,
        "晚" to 19  // 今晚 / 明晚 / 昨晚
    )

    /**
     * The last TimeSpec argument is true only for whole-day results. Passing `now` explicitly
     * makes every result reproducible.
     */
    fun parse(text: String, now: ZonedDateTime = ZonedDateTime.now()): TimeSpec? {
        if (text.isBlank()) return null
        // Full-width colon and full stop become ASCII so that "３：３０"-style input reaches the
        // numeric patterns below.
        val t = text.replace('：', ':').replace('．', '.')
        val today = now.toLocalDate()
        var date: LocalDate? = null
        var weekdayOnly = false
        var explicitMonthDay = false

        // 1) relative day words
        Regex("(大后天|后天|明天|明日|明早|明晚|明儿|今天|今日|今晚|今早|今儿|昨天|昨晚)").find(t)?.let { m ->
            date = when (m.value) {
                "后天" -> today.plusDays(2)
                "大后天" -> today.plusDays(3)
                "明天", "明日", "明早", "明晚", "明儿" -> today.plusDays(1)
                "昨天", "昨晚" -> today.minusDays(1)
                else -> today
            }
        }

        // 2) absolute date: YYYY-MM-DD , M/D , M月D日 , 中文月日 , "10日" (bare day-of-month, no 月)
        fun resolveMonthDay(month: Int, day: Int): LocalDate? {
            // Returns null instead of throwing on an invalid Y-M-D (e.g. day beyond the month's length).
            val cand = runCatching { LocalDate.of(today.year, month, day) }.getOrNull() ?: return null
            // A candidate more than one day in the past moves to next year. For example, with
            // today at 2025-07-15, "6月10日" gives 2026-06-10, while yesterday's date is kept as is.
            return if (cand.isBefore(today.minusDays(1))) runCatching { cand.plusYears(1) }.getOrNull() ?: cand else cand
        }
        // Absolute date patterns only run when no relative day word matched, so "明天" wins over any
        // date in the same text.
        if (date == null) {
            // ISO with 4-digit year first (so "2026-06-10" isn't mangled by the M/D rule)
            Regex("(\\d{4})\\s*[-/年.]\\s*(\\d{1,2})\\s*[-/月.]\\s*(\\d{1,2})\\s*[日号]?").find(t)?.let { m ->
                val y = m.groupValues[1].toIntOrNull()
                val mo = m.groupValues[2].toIntOrNull()
                val d = m.groupValues[3].toIntOrNull()
                // An impossible date such as month 13 yields null through runCatching, leaving
                // date unset for the next rules.
                // The year is given, so the date is never moved to the next one.
                if (y != null && mo != null && d != null) runCatching { LocalDate.of(y, mo, d) }.getOrNull()?.let {
                    date = it
                }
            }
        }
        if (date == null) {
            // For example, "6/10" or "6月10号" becomes resolveMonthDay(6, 10). If that returns null
            // (e.g. 2/30), date stays null even though explicitMonthDay is set.
            // Not followed by 点/时 or a colon, so the hour range "下午2-4点" isn't read as 2/4, nor
            // "9:05-10:00" as 5/10.
            Regex("(\\d{1,2})\\s*[月./-]\\s*(\\d{1,2})(?!\\d|\\s*[点时:])\\s*[日号]?").find(t)?.let { m ->
                val mo = m.groupValues[1].toIntOrNull(); val d = m.groupValues[2].toIntOrNull()
                if (mo != null && d != null && mo in 1..12 && d in 1..31) { date = resolveMonthDay(mo, d); explicitMonthDay = true }
            }
        }
        if (date == null) {
            // For example, "六月十五日" goes through cnNum to month 6, day 15.
            Regex("([一二三四五六七八九十]{1,2})月([一二三四五六七八九十]{1,3})[日号]?").find(t)?.let { m ->
                val mo = cnNum(m.groupValues[1]); val d = cnNum(m.groupValues[2])
                if (mo != null && d != null && mo in 1..12 && d in 1..31) { date = resolveMonthDay(mo, d); explicitMonthDay = true }
            }
        }
        // bare day-of-month ("10日"), not followed by an address word (线/楼/门/院/铺); uses the current month.
        // (numeric slash form is handled by rule 2 / ISO above, so we skip X/Y here.)
        if (date == null) {
            // The negative lookahead keeps "10号楼" or "3号线" from being read as a date.
            Regex("(\\d{1,2})\\s*[日号](?!线|楼|门|院|铺)").find(t)?.let { m ->
                val d = m.groupValues[1].toIntOrNull()
                if (d != null && d in 1..31) { date = resolveMonthDay(today.monthValue, d); explicitMonthDay = true }
            }
        }

        // 3) weekday: 周/星期X (+ 上周/下周 modifiers)
        Regex("(下下|下|本|这|上)?\\s*(?:周|星期|礼拜)\\s*([一二三四五六日天])").find(t)?.let { m ->
            val mod = m.groupValues[1]; val target = m.groupValues[2].firstOrNull()?.let { WEEKDAY[it] } ?: return@let
            // Weekdays are numbered 1..7 with Monday as 1. A bare 周X is its next occurrence: with
            // today Wednesday (3) and target 周一 (1), (1-3+7)%7=5 gives next Monday. With a modifier
            // the day counts from this week's Monday: 下周一 on a Friday is -4+7=3 days ahead, 上周一
            // -4-7=-11. This rule runs even when a date was already found, and it overrides that date.
            // Only a bare 周X may roll forward a week below; a modifier names its week.
            val todayDow = now.dayOfWeek.value  // 1..7
            val diff = if (mod.isEmpty()) (target.value - todayDow + 7) % 7
                else target.value - todayDow + when (mod) { "上" -> -7; "下" -> 7; "下下" -> 14; else -> 0 }
            date = today.plusDays(diff.toLong()); weekdayOnly = mod.isEmpty(); explicitMonthDay = false
        }
        // 3b) 周末 / 本周末 / 下周末 -> the coming Saturday (+1 week for 下). Resolved to the Sat day anchor.
        if (date == null) {
            Regex("(这|本|下)?\\s*周末").find(t)?.let { m ->
                // 下周末 is next week's Saturday, counted from this week's Monday (said on a Sunday: 6 days ahead).
                val diff = if (m.groupValues[1] == "下") DayOfWeek.SATURDAY.value - now.dayOfWeek.value + 7
                    else (DayOfWeek.SATURDAY.value - now.dayOfWeek.value + 7) % 7
                date = today.plusDays(diff.toLong()); weekdayOnly = true
            }
        }

        // 4) time point. Try HH:MM first, then hour ranges, then a single hour with 点/时.
        var hour: Int? = null; var minute = 0; var endHour: Int? = null; var endMinute = 0
        // HH:MM is tried first, so "3点 14:30" takes 14:30; "14:00-16:30" also gives the end.
        Regex("(\\d{1,2})\\s*:\\s*(\\d{2})(?:\\s*[-~到至—]\\s*(\\d{1,2})\\s*:\\s*(\\d{2}))?").find(t)?.let { m ->
            val h = m.groupValues[1].toIntOrNull(); val mi = m.groupValues[2].toIntOrNull()
            if (h != null && mi != null && h in 0..23 && mi in 0..59) {
                hour = h; minute = mi
                endHour = m.groupValues[3].toIntOrNull(); endMinute = m.groupValues[4].toIntOrNull() ?: 0
            }
        }
        if (hour == null) {
            // This covers a range with 点 after the first hour, e.g. "3点到5点" or "3点到4点半". endHour
            // may be null if cnNum rejects the second part.
            Regex("(\\d{1,2}|[一二两三四五六七八九十]{1,2})\\s*[点时]\\s*[-~到至—]\\s*(\\d{1,2}|[一二两三四五六七八九十]{1,2})\\s*(?:[点时]\\s*(半|(\\d{1,2})\\s*分?)?)?").find(t)?.let { m ->
                val h1 = cnNum(m.groupValues[1]); val h2 = cnNum(m.groupValues[2])
                if (h1 != null) { hour = h1; endHour = h2; endMinute = if (m.groupValues[3] == "半") 30 else m.groupValues[4].toIntOrNull() ?: 0 }
            }
            // This covers a range marked only at the end, e.g. "3-5点" or "3-5点半", reusing the same
            // hour parsing.
            if (hour == null) Regex("(\\d{1,2}|[一二两三四五六七八九十]{1,2})\\s*[-~到至—]\\s*(\\d{1,2}|[一二两三四五六七八九十]{1,2})\\s*[点时]\\s*(半|(\\d{1,2})\\s*分?)?").find(t)?.let { m ->
                val h1 = cnNum(m.groupValues[1]); val h2 = cnNum(m.groupValues[2])
                if (h1 != null) { hour = h1; endHour = h2; endMinute = if (m.groupValues[3] == "半") 30 else m.groupValues[4].toIntOrNull() ?: 0 }
            }
        }
        if (hour == null) {
            // "半" gives 30 minutes and "3点15分" gives 15. Without a tail, the minutes are 0.
            Regex("(\\d{1,2}|[一二两三四五六七八九十]{1,2})\\s*[点时]\\s*(半|(\\d{1,2})\\s*分?)?").find(t)?.let { m ->
                val h = cnNum(m.groupValues[1])
                // 24 is accepted here and later clamped to 23 by coerceIn.
                if (h != null && h in 0..24) {
                    hour = h; val tail = m.groupValues[2]
                    minute = when {
                        tail == "半" -> 30
                        tail.isNotEmpty() -> m.groupValues[3].toIntOrNull() ?: 0
                        else -> 0
                    }
                }
            }
        }
        // period word influences hour (12h disambiguation)
        val period = PERIODS.firstOrNull { t.contains(it.first) }
        if (hour != null) {
            var h = hour!!
            if (period != null) {
                val p = period.first
                // The period is the first entry of PERIODS found anywhere in the text, not the
                // earliest word in the text. For example, "下午3点" gives 15, "中午1点" gives 13, and
                // "凌晨12点" or "上午12点" gives 0.
                if (h in 1..11 && (p == "下午" || p == "傍晚" || p == "晚上" || p == "夜里" || p == "夜间" || p == "深夜" || p == "晚")) h += 12
                else if (p == "中午" && h in 1..5) h += 12
                else if (p == "凌晨" && h == 12) h = 0
                else if (p == "上午" && h == 12) h = 0
            }
            hour = h.coerceIn(0, 23)
        }

        // Nothing time-like was found.
        if (date == null && hour == null) return null  // nothing time-like found

        if (hour != null) {
            // exact start/end on an anchor day
            val anchor = date ?: today
            // Without a day reference, the anchor is today. The minute is clamped so LocalTime.of
            // cannot throw.
            var sTime = LocalDateTime.of(anchor, LocalTime.of(hour!!, minute.coerceIn(0, 59)))
            // if no explicit day and that clock time already passed today (5 min grace) -> assume tomorrow
            if (date == null && !sTime.isAfter(now.toLocalDateTime().minusMinutes(5))) sTime = sTime.plusDays(1)
            var eTime: LocalDateTime
            // The end hour is shifted +12 unless the period is a morning one. For example,
            // "下午3点到5点" gives 15:00–17:00, and with no period "3点到5点" stays 3:00–5:00.
            if (endHour != null) {
                var eh = endHour!!
                if (period != null && period.first !in listOf("凌晨", "清晨", "早上", "早晨", "上午")) {
                    if (eh in 1..11) eh += 12
                }
                eTime = LocalDateTime.of(sTime.toLocalDate(), LocalTime.of(eh.coerceIn(0, 23), endMinute.coerceIn(0, 59)))
                // An end that is not after the start (e.g. "10点到9点") falls back to a one-hour
                // span.
                if (!eTime.isAfter(sTime)) eTime = sTime.plusHours(1)
            } else {
                eTime = sTime.plusHours(1)
            }
            // Wall-clock times are converted with the zone of `now`, so DST offsets follow that
            // zone.
            var startMs = sTime.atZone(now.zone).toInstant().toEpochMilli()
            var endMs = eTime.atZone(now.zone).toInstant().toEpochMilli()
            // A weekday reference ("周二下午3点") that resolved to more than 5 minutes in the past
            // is rolled forward one week.
            if (weekdayOnly && startMs < now.toInstant().toEpochMilli() - 5 * 60_000L) {
                // The shift is a calendar week of wall-clock time, so it keeps the hour across a DST
                // change.
                startMs = sTime.plusWeeks(1).atZone(now.zone).toInstant().toEpochMilli()
                endMs = eTime.plusWeeks(1).atZone(now.zone).toInstant().toEpochMilli()
            }
            // false marks a timed, not all-day, spec.
            return TimeSpec(startMs, endMs, false)
        } else {
            // whole-day spec
            var d = date!!
            // If the user typed a month-day that already passed THIS year ("6月10日" in July) and it isn't
            // a weekday reference, roll it to next year. Guarded.
            if (explicitMonthDay && d.isBefore(today.minusDays(1)) && !weekdayOnly) {
                // If plusYears throws, the date is kept unchanged.
                d = runCatching { d.plusYears(1) }.getOrDefault(d)
            }
            // The start and end are each day's start in the zone, so the span is 23 or 25 hours on
            // DST change days.
            val startMs = d.atStartOfDay(now.zone).toInstant().toEpochMilli()
            val endMs = d.plusDays(1).atStartOfDay(now.zone).toInstant().toEpochMilli()
            return TimeSpec(startMs, endMs, true)
        }
    }

    /** Chinese or Arabic small number → Int. "十"→10, "十五"→15, "二十"→20, "5"→5, "两"→2. */
    fun cnNum(s: String): Int? {
        // An empty string gives null.
        if (s.isEmpty()) return null
        // Pure digits are parsed directly, e.g. "5" gives 5.
        if (s.all { it.isDigit() }) return s.toIntOrNull()
        // Only the characters on either side of 十 are read. For example, "二十五" gives tens 2 and
        // ones 5, so 25; "十" gives 10; "十五" gives 15.
        val idx = s.indexOf('十')
        if (idx >= 0) {
            val tens = if (idx == 0) 1 else (CN[s[idx - 1]] ?: return null)
            val ones = if (idx == s.length - 1) 0 else (CN[s[idx + 1]] ?: return null)
            return tens * 10 + ones
        }
        // Without 十, only a single character is mapped, so "二三" gives null.
        return if (s.length == 1) CN[s[0]] else null
    }
}
