package com.talmerel.blocos

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.util.Log
import android.widget.RemoteViews

import preferences.PreferenceHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implementation of App Widget functionality.
 */
class BlocosWidget : AppWidgetProvider() {

    /**
     * Paints one row of six 10-minute blocks for the given hour; blocks whose "hour" differs are
     * skipped, so the whole day's array can be passed in.
     */
    fun colorBlocks(
        activityIdToActivityMapJson: JSONObject,
        blockTimelineForDayJson: JSONArray,
        hour: Int,
        views: RemoteViews,
        isCurrentHour: Boolean
    ){
        // With no blocks or no activities there is nothing to look up, so the row keeps the colors
        // from the layout.
        if (blockTimelineForDayJson.length() == 0 || activityIdToActivityMapJson.length() == 0) return

        for (index in 0 until blockTimelineForDayJson.length()) {
            val block = blockTimelineForDayJson.getJSONObject(index)
            if (block.getInt("hour") != hour) continue
            val minute = block.getInt("minute")
            // The current hour goes to the first row and the next hour to the second; a minute
            // other than 0, 10, 20, 30, 40 or 50 lands on the zero block of that row.
            val blockViewId = if (isCurrentHour) getFirstRowBlockId(minute) else getSecondRowBlockId(minute)
            val activityData = if (block.has("activityId"))
                // An activityId missing from the activity map yields null here instead of
                // throwing, so one stale id only greys out its own block.
                try { activityIdToActivityMapJson.getJSONObject(block.getString("activityId")) } catch (_: Exception) { null } else null
            if (activityData != null) {
                // The stored color is used as an ARGB int, as setBackgroundColor expects.
                views.setInt(blockViewId, "setBackgroundColor", activityData.getInt("color"))
            } else {
                // Blocks without a known activity get this fixed ARGB color, so colors from an
                // earlier update do not linger.
                views.setInt(blockViewId, "setBackgroundColor", 0xFFE3E3E3.toInt())
            }
        }
    }

    /**
     * Minutes outside the six 10-minute slots fall back to the zero block rather than failing.
     */
    fun getFirstRowBlockId(minute: Int): Int {
        return when (minute) {
            0 -> R.id.frst_zero
            10 -> R.id.frst_ten
            20 -> R.id.frst_twenty
            30 -> R.id.frst_thirty
            40 -> R.id.frst_fourty
            50 -> R.id.frst_fifty
            else -> R.id.frst_zero
        }
    }

    fun getSecondRowBlockId(minute: Int): Int {
        return when (minute) {
            0 -> R.id.scnd_zero
            10 -> R.id.scnd_ten
            20 -> R.id.scnd_twenty
            30 -> R.id.scnd_thirty
            40 -> R.id.scnd_fourty
            50 -> R.id.scnd_fifty
            else -> R.id.scnd_zero
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val date = Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH) + 1  // Calendar.MONTH is 0-based
        val currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)

        // Weekday and hour labels follow the device locale; "HH" gives a two-digit 24-hour value
        // such as "07".
        val dayName = SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
        val hourFormat = SimpleDateFormat("HH", Locale.getDefault())
        val currentHourFormatted = hourFormat.format(date)

        val widgetPreferences = PreferenceHelper.getPreferences(context)

        val activitiesString = widgetPreferences.getString("activities", "")
        val blocksString  = widgetPreferences.getString("blocks", "")
        var activityIdToActivityMapJson = JSONObject()
        var timelineByDayJson = JSONObject()
        var blockTimelineForDayJson = JSONArray()
        // A missing or malformed store, or no entry for today, leaves the empty defaults, so the
        // widget still draws with blank rows.
        if (activitiesString != null && blocksString != null)
        try {
            activityIdToActivityMapJson = JSONObject(activitiesString)
            timelineByDayJson = JSONObject(blocksString)
            // Day keys are "day/month/year" without zero padding, e.g. "5/3/2024", so keys must be
            // written in the same form.
            blockTimelineForDayJson = timelineByDayJson.getJSONArray("$currentDayOfMonth/$currentMonth/$currentYear")
            Log.d("result", "$activityIdToActivityMapJson....$blockTimelineForDayJson")
        } catch (e: Exception) {
            Log.d("exception", e.toString())
        }

        // Map visual block view IDs to time slots.
        // First row: covers the current hour (e.g., 7:00-7:50 for hour 7)
        // Second row: covers the next hour (e.g., 8:00-8:50 for hour 7, when hour is 7)
        calendar.set(Calendar.HOUR_OF_DAY, currentHour + 1)
        // Calendar normalises hour 24 to 0 on the next day, so at 23:xx the second row reads from
        // the following date's key.
        val nextHour = calendar.get(Calendar.HOUR_OF_DAY)
        
        // Get next hour data from the timeline of the next hour's date (or empty array if no data)
        var nextHourBlockTimeline = JSONArray()
        try {
            val nextHourDay = calendar.get(Calendar.DAY_OF_MONTH)
            val nextHourMonth = calendar.get(Calendar.MONTH) + 1
            val nextHourDate = "$nextHourDay/$nextHourMonth/${calendar.get(Calendar.YEAR)}"
            nextHourBlockTimeline = timelineByDayJson.getJSONArray(nextHourDate)
        } catch (_: Exception) {
            // No blocks stored for that date, keep the empty array
        }

        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.blocos_widget)
            views.setTextViewText(R.id.weekday_text, dayName.uppercase())
            views.setTextViewText(R.id.now_text, currentHourFormatted)
            // calendar now holds the next hour, so this label shows e.g. "00" when the current
            // hour is 23.
            views.setTextViewText(R.id.next_hour_text, hourFormat.format(calendar.time))

            // First row: current hour
            colorBlocks(activityIdToActivityMapJson, blockTimelineForDayJson, currentHour, views, true)
            // Second row: next hour
            colorBlocks(activityIdToActivityMapJson, nextHourBlockTimeline, nextHour, views, false)

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
