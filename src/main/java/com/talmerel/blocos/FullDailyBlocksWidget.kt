package com.talmerel.blocos

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implementation of App Widget functionality.
 * This widget shows all blocks of the day in a 6x24 grid layout.
 */
class FullDailyBlocksWidget : AppWidgetProvider() {
    
    companion object {
        const val ACTION_UPDATE_FULL_DAILY_BLOCKS_WIDGET = "com.talmerel.blocos.ACTION_UPDATE_FULL_DAILY_BLOCKS_WIDGET"
    }

    /**
     * Each instance gets its own header and grid adapter via updateWidget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Update each widget instance
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }


    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Get layout for this widget
            val views = RemoteViews(context.packageName, R.layout.full_daily_blocks_widget)
            
            // Get the current date to display at the top
            val currentDate = Date()
            // Full date in the device locale, e.g. "Monday, March 4, 2024" in English.
            val dateFormat = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault())
            val formattedDate = dateFormat.format(currentDate)
            views.setTextViewText(R.id.date_text, formattedDate)
            
            // Create intent to get the RemoteViewsService
            val intent = Intent(context, FullDailyBlocksRemoteViewsService::class.java)
            
            // Set the GridView adapter
            views.setRemoteAdapter(R.id.daily_blocks_grid, intent)
            
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            // Makes the factory run onDataSetChanged and reload the stored blocks; without it the
            // grid can keep the previous day's data.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.daily_blocks_grid)
            Log.d("FullDailyBlocksWidget", "Widget updated successfully")
        } catch (e: Exception) {
            Log.e("FullDailyBlocksWidget", "Error updating widget: ${e.message}", e)
        }
    }
    
    override fun onEnabled(context: Context) {
        // Both this widget and TodayCalendarWidget schedule the alarm; request code 0 with
        // FLAG_UPDATE_CURRENT keeps a single alarm.
        super.onEnabled(context)
        // Schedule midnight updates when the first widget is created
        MidnightUpdateReceiver.scheduleMidnightUpdate(context)
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        // Standard update broadcasts are handled by super; the custom action below refreshes every
        // instance of this widget.
        super.onReceive(context, intent)
        
        if (intent.action == ACTION_UPDATE_FULL_DAILY_BLOCKS_WIDGET) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, FullDailyBlocksWidget::class.java)
            )
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }
}
