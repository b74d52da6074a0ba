/*
 * Converts between epoch milliseconds and local dates and times, and formats them as the Chinese
 * display strings and form-field text the app shows. Every conversion goes through the system
 * default zone, so day boundaries and displayed times follow the device setting. parseDateTime
 * reads the same "yyyy-MM-dd" and "HH:mm" text that dateInput and timeInput produce, which lets an
 * edit form round-trip a stored timestamp. A value of zero or less is treated as "no time set" by
 * the display and input helpers.
 */
package com.gartavan.secretary.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/**
 * 时间换算与展示，统一按本地时区。
 */
object TimeUtil {
    /**
     * A getter rather than a stored value, so each call reads the current system default zone and
     * picks up a zone change without restarting.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    private val FMT_HM = DateTimeFormatter.ofPattern("HH:mm")
    private val FMT_MD_HM = DateTimeFormatter.ofPattern("M月d日 HH:mm")
    private val FMT_FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun startOfToday(): Long =
        LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()

    fun startOfDay(date: LocalDate): Long =
        date.atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Returns the start of the following day, an exclusive upper bound; on a daylight-saving
     * transition day the span from startOfDay can be 23 or 25 hours, not 24.
     */
    fun endOfDay(date: LocalDate): Long =
        date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

    fun toLocalDate(ms: Long): LocalDate =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    fun toLocalDateTime(ms: Long): LocalDateTime =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDateTime()

    /** 仅时分：08:30 */
    fun hm(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone).format(FMT_HM)

    /** 完整时间：yyyy-MM-dd HH:mm */
    fun full(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone).format(FMT_FULL)

    /** 友好展示：今天 08:30 / 明天 10:00 / 5月12日 09:00；全天只显示日期 */
    fun friendly(ms: Long, allDay: Boolean = false): String {
        // Zero or negative means unset, so no date lookup is attempted for it.
        if (ms <= 0) return "时间待定"
        val date = toLocalDate(ms)
        val today = LocalDate.now(zone)
        // Matches by date equality; for example, with today as May 10 a timestamp on May 12 gives
        // "后天", and one on May 8 falls through to "5月8日".
        val dayPart = when (date) {
            today -> "今天"
            today.plusDays(1) -> "明天"
            today.plusDays(2) -> "后天"
            today.minusDays(1) -> "昨天"
            else -> "${date.monthValue}月${date.dayOfMonth}日"
        }
        return if (allDay) dayPart else "$dayPart ${hm(ms)}"
    }

    /** 周几中文 */
    fun weekdayShort(date: LocalDate): String = when (date.dayOfWeek.value) {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so else covers only Sunday.
        1 -> "一"; 2 -> "二"; 3 -> "三"; 4 -> "四"; 5 -> "五"; 6 -> "六"; else -> "日"
    }

    /** “刚刚 / x分钟前 / x小时前 / x天前 / 5月12日 09:00” */
    fun ago(ms: Long, now: Long = System.currentTimeMillis()): String {
        // Each unit is truncated, not rounded: a diff of 119 minutes gives toHours 1, so "1小时前"; a
        // diff of 30 days or more switches to the absolute mdhm text.
        val diff = now - ms
        if (diff < 60_000) return "刚刚"
        val min = TimeUnit.MILLISECONDS.toMinutes(diff)
        if (min < 60) return "${min}分钟前"
        val hour = TimeUnit.MILLISECONDS.toHours(diff)
        if (hour < 24) return "${hour}小时前"
        val day = TimeUnit.MILLISECONDS.toDays(diff)
        return if (day < 30) "${day}天前" else mdhm(ms)
    }

    fun mdhm(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone).format(FMT_MD_HM)

    /** 把“日期 yyyy-MM-dd + 时间 HH:mm”解析成本地毫秒。时间为空白时取当天零点，解析失败返回 null。 */
    fun parseDateTime(dateText: String, timeText: String): Long? {
        // Any parse failure in either field, such as "2024-5-1" lacking zero padding, is caught
        // and turned into null rather than thrown.
        return runCatching {
            val date = LocalDate.parse(dateText.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            val time = if (timeText.isBlank()) LocalTime.MIDNIGHT
            else LocalTime.parse(timeText.trim(), DateTimeFormatter.ofPattern("HH:mm"))
            // For a local time skipped by a daylight-saving gap, atZone moves it later by the gap
            // length instead of failing.
            LocalDateTime.of(date, time).atZone(zone).toInstant().toEpochMilli()
        }.getOrNull()
    }

    /**
     * Unset values prefill today's date; toString on LocalDate gives ISO yyyy-MM-dd, matching the
     * pattern parseDateTime expects.
     */
    fun dateInput(ms: Long): String =
        if (ms <= 0) LocalDate.now(zone).toString() else toLocalDate(ms).toString()

    /**
     * Unset gives an empty string, which parseDateTime reads back as midnight.
     */
    fun timeInput(ms: Long): String = if (ms <= 0) "" else hm(ms)
}
