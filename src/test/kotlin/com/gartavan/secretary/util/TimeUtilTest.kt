package com.gartavan.secretary.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate

class TimeUtilTest {
    @Test fun formatsAndParses() {
        val today = LocalDate.now()
        val t = TimeUtil.parseDateTime(today.toString(), "08:30")!!
        assertEquals("今天 08:30", TimeUtil.friendly(t))
        assertEquals("明天", TimeUtil.friendly(TimeUtil.startOfDay(today.plusDays(1)), allDay = true))
        assertEquals("时间待定", TimeUtil.friendly(0))
        assertEquals(TimeUtil.startOfDay(today), TimeUtil.parseDateTime(today.toString(), " "))
        assertNull(TimeUtil.parseDateTime("2024-5-1", "08:00"))
        assertEquals(today.toString() to "08:30", TimeUtil.dateInput(t) to TimeUtil.timeInput(t))
        assertEquals("", TimeUtil.timeInput(0))
        assertEquals(TimeUtil.startOfDay(today.plusDays(1)), TimeUtil.endOfDay(today))
        assertEquals(listOf("刚刚", "5分钟前", "1小时前", "3天前"), listOf(0L, 5L, 119L, 3 * 1440L).map { TimeUtil.ago(t - it * 60_000, t) })
    }
}
