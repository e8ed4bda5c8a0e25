/*
 * Renders the current month as a 42-cell calendar grid in every instance of this home-screen
 * widget. The date is read once per update, and the cell labels are filled before each widget is
 * drawn. Adding the first widget schedules a midnight refresh through MidnightUpdateReceiver. A
 * matching custom broadcast redraws every instance of this provider.
 */
package com.talmerel.blocos

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implementação do Widget de Calendário Mensal.
 * Exibe o mês atual e destaca o dia corrente.
 */
class WeekCalendarWidget : AppWidgetProvider() {

    /**
     * Atualiza os widgets utilizando o layout XML personalizado.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val today = Calendar.getInstance()
        val currentMonth = today.get(Calendar.MONTH)
        val currentYear = today.get(Calendar.YEAR)
        val currentDay = today.get(Calendar.DAY_OF_MONTH)

        val calendarForMonth = Calendar.getInstance()
        // Moving to day 1 makes DAY_OF_WEEK below give the weekday the month starts on; the time
        // of day is left as now.
        calendarForMonth.set(currentYear, currentMonth, 1)

        val monthYearString = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            .format(calendarForMonth.time)

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so firstDayOfWeek - 1 is the
        // starting column of a Sunday-first grid.
        val firstDayOfWeek = calendarForMonth.get(Calendar.DAY_OF_WEEK)
        val daysInMonth = calendarForMonth.getActualMaximum(Calendar.DAY_OF_MONTH)

        // The grid is 6 rows by 7 columns. Cells outside the month stay empty.
        val days = Array(42) { "" }
        for (i in 0 until daysInMonth) {
            // For example, a 31-day month starting on Wednesday (4) puts day 1 at index 3 and day
            // 31 at index 33. The largest possible index is 6 + 30 = 36.
            days[firstDayOfWeek - 1 + i] = (i + 1).toString()
        }

        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.week_calendar_widget)
            views.setTextViewText(R.id.month_year_text, monthYearString)

            for (index in 0 until 42) {
                // Resolves the ids day_0 to day_41 by name, so the layout must declare all 42.
                val dayResId = context.resources.getIdentifier("day_$index", "id", context.packageName)
                views.setTextViewText(dayResId, days[index])

                // Matches on the label text, so empty cells never get the highlight.
                if (days[index] == currentDay.toString()) {
                    // Aplica o destaque para o dia atual
                    views.setInt(dayResId, "setBackgroundResource", R.drawable.current_day_background)
                    views.setTextColor(dayResId, android.graphics.Color.WHITE)
                } else {
                    // Remove o fundo e aplica as cores padrão
                    views.setInt(dayResId, "setBackgroundResource", 0)
                    if (days[index].isEmpty()) {
                        views.setTextColor(dayResId, android.graphics.Color.LTGRAY)
                    } else {
                        views.setTextColor(dayResId, 0xFF333333.toInt())
                    }
                }
            }
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Agenda a atualização à meia-noite assim que o primeiro widget é adicionado.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        MidnightUpdateReceiver.scheduleMidnightUpdate(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // On this action, every placed instance of this provider is redrawn with the current date.
        if (intent.action == "com.talmerel.blocos.ACTION_UPDATE_WEEK_WIDGET") {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, WeekCalendarWidget::class.java)
            val ids = appWidgetManager.getAppWidgetIds(componentName)
            onUpdate(context, appWidgetManager, ids)
        }
    }
}
