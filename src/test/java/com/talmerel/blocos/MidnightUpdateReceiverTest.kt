/*
 * Checks the midnight refresh. Enabling each calendar or grid provider schedules one alarm, and
 * firing it sends APPWIDGET_UPDATE to each placed widget of those providers and schedules the next
 * alarm.
 */
package com.talmerel.blocos

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class MidnightUpdateReceiverTest : WidgetHost() {
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Five seconds past the coming midnight in the default zone; at 15:30 on the 4th this is
     * 00:00:05.000 on the 5th.
     */
    private fun nextMidnight() = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 5); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun enablingACalendarOrGridWidgetSchedulesOneAlarmForNextMidnight() {
        atLocalTime(15)
        for (provider in listOf(TodayCalendarWidget(), WeekCalendarWidget(), FullDailyBlocksWidget())) {
            provider.onEnabled(app)
            // getNextScheduledAlarm removes the alarm it returns, so an empty list afterwards
            // shows exactly one was scheduled, and the next provider starts from none.
            assertEquals(nextMidnight(), alarms.getNextScheduledAlarm()!!.triggerAtMs)
            assertTrue(alarms.scheduledAlarms.isEmpty())
        }
    }

    @Test
    fun alarmUpdatesEachPlacedCalendarAndGridWidgetAndSchedulesTheNext() {
        atLocalTime(15)
        val today = manager.createWidgets(TodayCalendarWidget::class.java, R.layout.today_calendar_widget, 2)
        val grid = manager.createWidget(FullDailyBlocksWidget::class.java, R.layout.full_daily_blocks_widget)
        MidnightUpdateReceiver.scheduleMidnightUpdate(app)
        // Broadcasts already sent are skipped, so only those caused by the alarm are compared.
        val sent = shadowOf(app).broadcastIntents.size

        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // Only the alarm's own delivery: Robolectric would hand each update to every provider.
        shadowOf(Looper.getMainLooper()).runOneTask()

        val updates = shadowOf(app).broadcastIntents.drop(sent).filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
            .associate { it.component!!.className to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() }
        val expected = mapOf<Class<out AppWidgetProvider>, List<Int>>(
            TodayCalendarWidget::class.java to today.toList(), FullDailyBlocksWidget::class.java to listOf(grid))
        assertEquals(expected.mapKeys { it.key.name }, updates)
        // After firing, the following alarm is again for the coming midnight.
        assertEquals(nextMidnight(), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }
}
