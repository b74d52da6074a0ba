/*
 * Checks TimeParser.parse against fixed clocks in Asia/Shanghai: Friday 2026-12-18 at 10:00 by
 * default, and Sunday 2026-12-20 for one case. The expected results therefore do not depend on the
 * machine's date. The helpers at and day turn the parsed startAt millis back into a local
 * date-time in the same zone.
 */
package com.gartavan.secretary.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

class TimeParserTest {
    private val zone = ZoneId.of("Asia/Shanghai")
    private val friday = ZonedDateTime.of(2026, 12, 18, 10, 0, 0, 0, zone)   // a Friday, 10:00
    private val sunday = ZonedDateTime.of(2026, 12, 20, 10, 0, 0, 0, zone)

    /**
     * The !! throws if parse returns null, so use this helper only on text that must yield a time.
     */
    private fun at(text: String, now: ZonedDateTime = friday): LocalDateTime =
        LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(TimeParser.parse(text, now)!!.startAt), zone)
    private fun day(text: String, now: ZonedDateTime = friday) = at(text, now).toLocalDate().toString()

    @Test fun daysAndDates() {
        assertEquals("2026-12-19", day("明天开会"))
        // 大后天 is three days after Friday 18th: Monday 21st.
        assertEquals("2026-12-21", day("大后天交材料"))
        assertEquals("2027-01-05", day("2027-01-05 提交"))
        // June 10 has passed by December 18, so it rolls into next year.
        assertEquals("2027-06-10", day("6月10日体检"))              // past this year → next year
        assertEquals("2026-12-25", day("十二月二十五日聚餐"))
        assertEquals("2026-12-30", day("30号截止"))
        // A number followed by 号楼 names a building, not a day of the month.
        assertNull(TimeParser.parse("3号楼集合", friday))
        assertNull(TimeParser.parse("随便聊聊", friday))
    }

    @Test fun weekdaysCountFromThisWeeksMonday() {
        assertEquals("2026-12-21", day("周一"))                      // next occurrence
        // This week's Monday is the 14th, so next week's Monday is the 21st: 3 days ahead rather
        // than the 28th.
        assertEquals("2026-12-21", day("下周一"))                    // 3 days ahead, not 10
        // This week's Monday, the 14th, minus 7 days is the 7th.
        assertEquals("2026-12-07", day("上周一"))                    // 11 days back
        // 本周二 stays in this week even though it has passed: the 15th.
        assertEquals("2026-12-15", day("本周二"))
        assertEquals("2026-12-28", day("下下周一"))
        // 周末 said on a Friday is the next day, Saturday 19th.
        assertEquals("2026-12-19", day("周末"))
        // On Sunday 20th, this week's Monday is still the 14th, so next week runs from the 21st
        // and its Saturday is the 26th.
        assertEquals("2026-12-26", day("下周末", sunday))            // said on a Sunday: 6 days ahead
        assertEquals(LocalDateTime.of(2026, 12, 7, 15, 0), at("上周一下午3点"))    // a named week never rolls
        assertEquals(LocalDateTime.of(2026, 12, 15, 15, 0), at("本周二下午3点"))
        // Friday 9:00 is before the current 10:00, so the bare weekday moves to next Friday, the
        // 25th.
        assertEquals(LocalDateTime.of(2026, 12, 25, 9, 0), at("周五上午9点"))     // a bare one does
    }

    @Test fun periodsAndClock() {
        assertEquals(LocalDateTime.of(2026, 12, 18, 15, 0), at("今天下午3点"))
        assertEquals(LocalDateTime.of(2026, 12, 19, 19, 0), at("明晚7点吃饭"))
        assertEquals(LocalDateTime.of(2026, 12, 18, 20, 30), at("今晚8点半"))
        // 8:00 has passed at 10:00, so it moves to tomorrow.
        assertEquals(LocalDateTime.of(2026, 12, 19, 8, 0), at("8点开会"))   // passed today → tomorrow
        // A full-width colon is accepted, and 14:30 is still ahead today.
        assertEquals(LocalDateTime.of(2026, 12, 18, 14, 30), at("14：30"))
        assertEquals(LocalDateTime.of(2026, 12, 18, 12, 0), at("中午12点"))
    }

    @Test fun rangesAndAllDay() {
        val r = TimeParser.parse("下午2-4点开会", friday)!!
        assertEquals(LocalDateTime.of(2026, 12, 18, 14, 0), at("下午2-4点开会"))
        // The range ends at 16:00, so it lasts 16:00 minus 14:00, two hours.
        assertEquals(2 * 3600_000L, r.endAt!! - r.startAt)
        val r2 = TimeParser.parse("明天3点到5点", friday)!!
        assertEquals(2 * 3600_000L, r2.endAt!! - r2.startAt)
        val r3 = TimeParser.parse("9:05-10:30 开会", friday)!!
        // 9:05 has passed at 10:00, so the range moves to tomorrow; 10:30 minus 9:05 is 85
        // minutes.
        assertEquals(LocalDateTime.of(2026, 12, 19, 9, 5), at("9:05-10:30 开会"))
        assertEquals(85 * 60_000L, r3.endAt!! - r3.startAt)
        val d = TimeParser.parse("明天", friday)!!
        // A date with no clock time is all-day and spans 24 hours.
        assertTrue(d.allDay)
        assertEquals(24 * 3600_000L, d.endAt!! - d.startAt)
        // cnNum reads 十五 as 15 and 两 as 2, and rejects 二三, which is two digits in a row.
        assertEquals(15, TimeParser.cnNum("十五")); assertEquals(2, TimeParser.cnNum("两")); assertNull(TimeParser.cnNum("二三"))
    }
}
