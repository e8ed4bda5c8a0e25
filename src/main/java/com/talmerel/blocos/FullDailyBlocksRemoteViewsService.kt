package com.talmerel.blocos

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import preferences.PreferenceHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * Service that provides the RemoteViewsFactory for the FullDailyBlocksWidget
 */
class FullDailyBlocksRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return DailyBlocksFactory(applicationContext)
    }
    
    /**
     * RemoteViewsFactory implementation for the FullDailyBlocksWidget
     */
    class DailyBlocksFactory(val context: Context) : RemoteViewsFactory {
        /**
         * 24 rows of 7 cells each: one hour label plus six 10-minute blocks, 24 * 7 = 168.
         */
        val timeSlotsCount = 24 * 7 // 168 grid cells (24 hours * (1 hour label + 6 blocks))
        var blocksByDate = HashMap<String, HashMap<String, String?>>()
        var activities = JSONObject()
        
        override fun onCreate() {
            loadData()
            Log.d("FullDailyBlocksRemoteViewsFactory", "Widget onCreate successfully")
        }
        
        override fun onDataSetChanged() {
            loadData()
            Log.d("FullDailyBlocksRemoteViewsFactory", "Widget onDataSetChanged successfully")
        }
        
        /**
         * Load data from SharedPreferences
         */
        fun loadData() {
            // Get data from SharedPreferences
            val widgetPreferences = PreferenceHelper.getPreferences(context)
            val activitiesString = widgetPreferences.getString("activities", "")
            val blocksString = widgetPreferences.getString("blocks", "")

            // With either string empty, the previously loaded maps are kept as they are.
            if (activitiesString.isNullOrEmpty() || blocksString.isNullOrEmpty()) {
                Log.d("FullDailyBlocksFactory", "No data available: activities=$activitiesString, blocks=$blocksString")
                return
            }

            try {
                activities = JSONObject(activitiesString)
                val timelineByDayJson = JSONObject(blocksString)

                // Replaced only after both strings parse, so a parse error keeps the previous
                // maps; a failure partway through the loop leaves the dates read so far.
                blocksByDate = HashMap()

                for (date in timelineByDayJson.keys()) {
                    val blockTimelineForDayJson = timelineByDayJson.getJSONArray(date)
                    val blocksForCurrentDate = HashMap<String, String?>()

                    blocksByDate[date] = blocksForCurrentDate

                    for (index in 0 until blockTimelineForDayJson.length()) {
                        val block = blockTimelineForDayJson.getJSONObject(index)
                        // Slot keys are "hour:minute" without padding, e.g. "7:0" and "7:50";
                        // lookups must build them the same way.
                        val blockTimeSlot = "${block.getInt("hour")}:${block.getInt("minute")}"

                        val activityId = if (block.has("activityId")) block.getString("activityId") else null
                        // A block without activityId is stored as null, which findActivity and
                        // isActivityStart treat as empty.
                        blocksForCurrentDate[blockTimeSlot] = activityId
                    }
                }

                Log.d("FullDailyBlocksFactory", "Data loaded: activities size=${activities.length()}, blocks for ${blocksByDate.size} dates")
            } catch (e: Exception) {
                Log.e("FullDailyBlocksFactory", "Error parsing data", e)
            }
        }
        
        /**
         * Find the activity associated with a given hour, minute, and date
         */
        fun findActivity(activities: JSONObject, date: String, timeSlot: String): JSONObject? {
            val blocksForDate = blocksByDate[date] ?: return null
            // A date or slot that is absent, or has a null id, yields no activity.
            val activityId = blocksForDate[timeSlot] ?: return null

            return try {
                activities.getJSONObject(activityId)
            } catch (e: Exception) {
                null
            }
        }
        
        /**
         * Check if this is the start of an activity at the given time, date, hour, and minute
         */
        fun isActivityStart(date: String, hour: Int, minute: Int): Boolean {
            val currentTimeSlot = "$hour:$minute"
            val currentBlocksForDate = blocksByDate[date] ?: return true // There are no blocks for date. So this is a new beginning
            // An empty slot also returns true; getViewAt only asks for slots that have an
            // activity.
            val currentActivityId = currentBlocksForDate[currentTimeSlot] ?: return true // This is a new beginning
            var previousHour = hour
            var previousMinute = minute - 10
            
            // Adjust for hour/minute boundaries
            if (previousMinute < 0) {
                // Move to the previous hour
                previousHour -= 1
                if (previousHour < 0) {
                    // Start of day
                    return true
                }
                // Stepping back from minute 0 goes to the 50 block of the previous hour, e.g.
                // "8:0" compares with "7:50".
                previousMinute = 50
            }
            
            val previousTimeSlot = "$previousHour:$previousMinute"
            val previousActivityId = currentBlocksForDate[previousTimeSlot]
            
            // If different activity at previous time slot, this is an activity start
            return previousActivityId == null || previousActivityId != currentActivityId
        }
        
        override fun getCount(): Int = timeSlotsCount
        
        override fun getViewAt(position: Int): RemoteViews {
            // Log the requested position
            Log.d("FullDailyBlocksRemoteViewsFactory", "getViewAt position=$position")
            val view = RemoteViews(context.packageName, R.layout.daily_blocks_grid_item)
            
            // Calculate hour and minute based on position
            // Each hour has 7 time slots (1 time label at left + 6 activity blocks)
            val hour = position / 7
            // Position 15 gives hour 2 and index 1, i.e. the 2:00 block; index 0 is the hour
            // label.
            val timeSlotIndex = position % 7
            
            // Handle the first position of each row (the hour label)
            if (timeSlotIndex == 0) {
                // Set hour label
                val hourFormat = SimpleDateFormat("HH", Locale.getDefault())
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, 0)
                
                view.setTextViewText(R.id.grid_item_text, hourFormat.format(calendar.time))
                // Clears any background left on a reused view so the label cell has none.
                view.setInt(R.id.grid_item_text, "setBackgroundResource", 0)
            } else {
                // Blocks start with no text so an emoji from a reused view does not stay.
                view.setTextViewText(R.id.grid_item_text, "")
                // Calculate minute (0, 10, 20, 30, 40, 50)
                val minute = (timeSlotIndex - 1) * 10

                // Get current date parts
                val calendar = Calendar.getInstance()
                // The date is read per cell, so a grid rendered across midnight can mix two days.
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                val month = calendar.get(Calendar.MONTH) + 1  // Calendar months are 0-based
                val year = calendar.get(Calendar.YEAR)

                // Find activity for this time slot
                val date = "$day/$month/$year"
                val timeSlot = "$hour:$minute"

                val activity = findActivity(activities, date, timeSlot)
                if (activity != null && activity.has("color")) {
                    // Set the background color of the block to match the activity color
                    view.setInt(R.id.grid_item_text, "setBackgroundColor",
                        activity.getInt("color"))

                    // Check if this is the start of a new activity to display emoji
                    if (isActivityStart(date, hour, minute)) {
                        // Get emoji from activity object
                        val emoji = try {
                            activity.getString("emoji")
                        } catch (_: Exception) {
                            null
                        }

                        // Set emoji text if available
                        if (emoji != null && emoji != "null") {
                            view.setTextViewText(R.id.grid_item_text, emoji)
                        }
                    }
                } else {
                    view.setInt(R.id.grid_item_text, "setBackgroundResource",
                        R.drawable.block_without_activity)
                }
            }
            return view
        }
        
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount(): Int = 1
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * Each position always maps to the same hour and minute, so the position itself serves as
         * the stable id.
         */
        override fun hasStableIds(): Boolean = true
        override fun onDestroy() {}
    }
}
