package com.syveza.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/** Sets and cancels the AlarmManager alarms; each one's PendingIntent reaches [AlarmReceiver] with its code. */
object AlarmScheduler {
    const val EXTRA_CODE = "syveza_code"

    fun canScheduleExact(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    /** The next time at [minutes] after now on one of [days] (0 = Sunday .. 6 = Saturday; none = any day). */
    fun scheduleDaily(ctx: Context, minutes: Int, days: Set<Int>, code: Int = 100): Long {
        val c = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, minutes / 60); set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        if (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1)
        var tries = 0
        while (days.isNotEmpty() && c.get(Calendar.DAY_OF_WEEK) - 1 !in days && tries++ < 7) c.add(Calendar.DAY_OF_YEAR, 1)
        scheduleAt(ctx, code, c.timeInMillis)
        return c.timeInMillis
    }

    /** Exact where allowed; without the permission Android still fires it, only less precisely. */
    fun scheduleAt(ctx: Context, code: Int, atMs: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (canScheduleExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending(ctx, code))
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pending(ctx, code))
    }

    fun cancel(ctx: Context, code: Int) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(ctx, code))
    }

    private fun pending(ctx: Context, code: Int): PendingIntent = PendingIntent.getBroadcast(
        ctx, code, Intent(ctx, AlarmReceiver::class.java).putExtra(EXTRA_CODE, code),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
