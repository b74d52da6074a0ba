/*
 * Sets the guard service's alarms (inexact, so no exact-alarm permission): a TICK every 15 minutes, and while
 * digestEnabled a daily DIGEST at digestTime. GuardService answers DIGEST with digest(), which posts today's events.
 */
package com.gartavan.secretary.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.util.TimeUtil
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object Scheduler {
    const val TICK = "com.gartavan.secretary.action.TICK"
    const val DIGEST = "com.gartavan.secretary.action.DIGEST"

    fun scheduleAll(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        val now = System.currentTimeMillis()
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, now + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending(ctx, TICK, 1))
        val digest = pending(ctx, DIGEST, 2)
        if (!Core.settings.digestEnabled) { am.cancel(digest); return }
        // Next digestTime from now; an unreadable time falls back to 07:30.
        val at = runCatching { LocalTime.parse(Core.settings.digestTime) }.getOrDefault(LocalTime.of(7, 30))
        var next = LocalDateTime.of(LocalDate.now(), at)
        if (!next.isAfter(LocalDateTime.now())) next = next.plusDays(1)
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            AlarmManager.INTERVAL_DAY, digest)
    }

    /** 每日摘要：今天的日程（between 不含已取消的）；没有就不打扰。 */
    fun digest(ctx: Context) {
        if (!Core.settings.digestEnabled) return
        val today = LocalDate.now()
        val list = Core.events.between(TimeUtil.startOfDay(today), TimeUtil.endOfDay(today))
        if (list.isEmpty()) return
        Notify.alert(ctx, "今天有 ${list.size} 个安排",
            list.joinToString("\n") { (if (it.allDay) "全天" else TimeUtil.hm(it.startAt)) + " " + it.title })
    }

    private fun pending(ctx: Context, action: String, code: Int): PendingIntent = PendingIntent.getForegroundService(
        ctx, code, Intent(ctx, GuardService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
