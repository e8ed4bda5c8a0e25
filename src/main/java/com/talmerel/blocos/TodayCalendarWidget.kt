package com.talmerel.blocos

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implementation of App Widget functionality.
 * This widget shows the current date information: month, day, weekday, year
 */
class TodayCalendarWidget : AppWidgetProvider() {
    
    companion object {
        const val ACTION_UPDATE_TODAY_WIDGET = "com.talmerel.blocos.ACTION_UPDATE_TODAY_WIDGET"
    }

    override fun onEnabled(context: Context) {
        // The first instance starts the midnight alarm so the date changes without the user
        // opening the app.
        super.onEnabled(context)
        // Schedule midnight updates when the first widget is created
        MidnightUpdateReceiver.scheduleMidnightUpdate(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        
        // Check if the intent is an update request for this widget
        if (intent.action == ACTION_UPDATE_TODAY_WIDGET) {
            // Update the widget immediately
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, TodayCalendarWidget::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            // Runs the same path as a system update for every instance of this widget.
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Get the current date
        val currentDate = Date()
        // Day number comes from Calendar, so it is the plain number, e.g. "4", not padded.
        val calendar = Calendar.getInstance()
        calendar.time = currentDate
        
        // Format the date components
        val monthFormat = SimpleDateFormat("MMMM", Locale.getDefault())
        val dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        val yearFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        
        // Month, weekday and year text follow the device locale; only the month is upper-cased.
        val monthName = monthFormat.format(currentDate).uppercase()
        val dayNumber = calendar.get(Calendar.DAY_OF_MONTH).toString()
        val dayName = dayFormat.format(currentDate)
        val year = yearFormat.format(currentDate)

        // Update each widget instance
        for (appWidgetId in appWidgetIds) {
            // Create a RemoteViews object to update the widget UI
            val views = RemoteViews(context.packageName, R.layout.today_calendar_widget)
            
            // Set the date information in the UI
            views.setTextViewText(R.id.month_name, monthName)
            views.setTextViewText(R.id.day_number, dayNumber)
            views.setTextViewText(R.id.day_name, dayName)
            views.setTextViewText(R.id.year_text, year)
            
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
