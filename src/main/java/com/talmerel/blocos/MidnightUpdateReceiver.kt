/*
 * Keeps the date-based widgets current by firing a broadcast just after midnight.
 * scheduleMidnightUpdate sets a one-shot alarm for 00:00:05 that targets this receiver. onReceive
 * then asks three widget providers to redraw through the standard widget update broadcast, and
 * afterwards calls scheduleMidnightUpdate again. The chain continues only through that
 * rescheduling; widget providers start it from onEnabled.
 */
package com.talmerel.blocos

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import java.util.Calendar

class MidnightUpdateReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        // Only the custom action set in scheduleMidnightUpdate does any work; any other broadcast
        // reaching this receiver is ignored.
        if (intent.action == "com.talmerel.blocos.ACTION_MIDNIGHT_UPDATE") {
            Log.d("MidnightUpdateReceiver", "Midnight update triggered")
            
            // Update all calendar widgets
            val appWidgetManager = AppWidgetManager.getInstance(context)
            
            // Update TodayCalendarWidget
            val todayWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, TodayCalendarWidget::class.java)
            )
            // A broadcast is sent only when at least one instance exists. The explicit component,
            // ACTION_APPWIDGET_UPDATE and EXTRA_APPWIDGET_IDS let AppWidgetProvider.onReceive pass
            // these ids to that provider's onUpdate.
            if (todayWidgetIds.isNotEmpty()) {
                val todayWidgetIntent = Intent(context, TodayCalendarWidget::class.java)
                todayWidgetIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                todayWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, todayWidgetIds)
                context.sendBroadcast(todayWidgetIntent)
            }
            
            // Update WeekCalendarWidget
            val weekWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, WeekCalendarWidget::class.java)
            )
            // Same pattern as above, for the week widget's instances.
            if (weekWidgetIds.isNotEmpty()) {
                val weekWidgetIntent = Intent(context, WeekCalendarWidget::class.java)
                weekWidgetIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                weekWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, weekWidgetIds)
                context.sendBroadcast(weekWidgetIntent)
            }
            
            // Update FullDailyBlocksWidget
            val fullDailyBlocksWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, FullDailyBlocksWidget::class.java)
            )
            // Same pattern again; FullDailyBlocksWidget.onUpdate rebinds its grid adapter and
            // notifies the grid's data change, so the factory reloads its stored data.
            if (fullDailyBlocksWidgetIds.isNotEmpty()) {
                val fullDailyBlocksWidgetIntent = Intent(context, FullDailyBlocksWidget::class.java)
                fullDailyBlocksWidgetIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                fullDailyBlocksWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, fullDailyBlocksWidgetIds)
                context.sendBroadcast(fullDailyBlocksWidgetIntent)
            }
            
            // Reschedule for next midnight
            scheduleMidnightUpdate(context)
        }
    }
    
    companion object {
        fun scheduleMidnightUpdate(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, MidnightUpdateReceiver::class.java)
            intent.action = "com.talmerel.blocos.ACTION_MIDNIGHT_UPDATE"
            
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is
                    // added there. Request code 0 with this same intent always yields one matching
                    // PendingIntent, so each new call replaces the pending alarm instead of adding
                    // a second one.
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            
            // Calculate next midnight
            val calendar = Calendar.getInstance()
            // Targets 00:00:05 of the current day. Called at 23:10 on day D, that moment is
            // already past, so a day is added below, giving 00:00:05 on D+1. Called at 00:00:02 on
            // D, it stays 00:00:05 on D. When the alarm itself fires and reschedules, the time is
            // past again, so the next run is on D+1.
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 5)
            calendar.set(Calendar.MILLISECOND, 0)
            
            // If we've already passed midnight today, schedule for tomorrow
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                // Adding to DAY_OF_YEAR rolls over month and year ends, e.g. 31 December becomes 1
                // January.
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            
            // On API 31+ an exact alarm is used only when canScheduleExactAlarms allows it; the
            // inexact fallback may fire later than 00:00:05. If scheduling throws, the error is
            // only logged, and no further midnight runs happen until scheduleMidnightUpdate is
            // called again.
            try {
                // Use the appropriate method based on Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // For Android 12+ (API 31+), check if we can schedule exact alarms
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            pendingIntent
                        )
                    } else {
                        // Fall back to inexact alarm if we don't have permission
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            pendingIntent
                        )
                    }
                } else {
                    // For Android 11 and below, use setExactAndAllowWhileIdle
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        pendingIntent
                    )
                }
                Log.d("MidnightUpdateReceiver", "Midnight update scheduled for: ${calendar.time}")
            } catch (e: Exception) {
                Log.e("MidnightUpdateReceiver", "Failed to schedule midnight update: ${e.message}")
            }
        }
    }
}
