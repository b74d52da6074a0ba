/*
 * The app's notifications: two channels (the quiet status line of the guard service and heads-up alerts),
 * the ongoing status notification GuardService keeps in the foreground, and one-off alerts (new events found,
 * the daily digest). Tapping any of them opens MainActivity.
 */
package com.gartavan.secretary.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.gartavan.secretary.MainActivity
import com.gartavan.secretary.R
import java.util.concurrent.atomic.AtomicInteger

object Notify {
    private const val CH_GUARD = "guard"
    private const val CH_ALERT = "alert"
    // Alerts get ids of their own so that they don't replace each other or the status notification (1001).
    private val nextId = AtomicInteger(2000)

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CH_GUARD, "后台运行状态", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(CH_ALERT, "日程提醒", NotificationManager.IMPORTANCE_HIGH))
    }

    fun guard(ctx: Context, text: String): Notification = NotificationCompat.Builder(ctx, CH_GUARD)
        .setSmallIcon(R.drawable.ic_stat_secretary)
        .setContentTitle("秘书")
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(openApp(ctx))
        .build()

    fun alert(ctx: Context, title: String, text: String) {
        ensureChannels(ctx)
        val n = NotificationCompat.Builder(ctx, CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_secretary)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx))
            .build()
        // A refused post (no notification permission) must not break the caller.
        runCatching { NotificationManagerCompat.from(ctx).notify(nextId.getAndIncrement(), n) }
    }

    private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
