/*
 * Checks the today and month calendar widgets against dates formatted here in the default locale.
 * Each test then blanks a shown field, broadcasts the provider's update action and expects every
 * instance to be redrawn.
 */
package com.talmerel.blocos

import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarWidgetsTest : WidgetHost() {
    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())

    @Test
    fun todayShowsTheDateAndItsActionRedrawsEveryInstance() {
        // At 9:30 the widget and the expected values below fall on the same date.
        atLocalTime(9)
        val ids = manager.createWidgets(TodayCalendarWidget::class.java, R.layout.today_calendar_widget, 2)
        val view = manager.getViewFor(ids[0])
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()
        assertEquals(format("MMMM").uppercase(), view.text(R.id.month_name))
        assertEquals(day, view.text(R.id.day_number))
        assertEquals(format("EEEE"), view.text(R.id.day_name))
        assertEquals(format("yyyy"), view.text(R.id.year_text))

        // Blanking first makes the later assertions prove that the broadcast redrew every
        // instance.
        ids.forEach { manager.getViewFor(it).requireViewById<TextView>(R.id.day_number).text = "" }
        sendAction(TodayCalendarWidget::class.java, TodayCalendarWidget.ACTION_UPDATE_TODAY_WIDGET)
        ids.forEach { assertEquals(day, manager.getViewFor(it).text(R.id.day_number)) }
    }

    @Test
    fun weekLaysOutTheMonthSundayFirstAndMarksOnlyToday() {
        val id = manager.createWidget(WeekCalendarWidget::class.java, R.layout.week_calendar_widget)
        val view = manager.getViewFor(id)
        val today = Calendar.getInstance()
        // This is the cell of the 1st: DAY_OF_WEEK counts Sunday as 1, so subtracting 1 puts
        // Sunday in column 0. A month starting on Wednesday gives 3, so 31 days end at cell 33 and
        // the 10th sits at cell 12.
        val first = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK) - 1
        val last = first + today.getActualMaximum(Calendar.DAY_OF_MONTH) - 1
        val todayCell = first + today.get(Calendar.DAY_OF_MONTH) - 1
        assertEquals(format("MMMM yyyy"), view.text(R.id.month_year_text))

        // Six rows of seven; each cell is looked up by its day_N resource name.
        for (cell in 0 until 42) {
            val day = view.requireViewById<TextView>(app.resources.getIdentifier("day_$cell", "id", app.packageName))
            assertEquals(if (cell in first..last) "${cell - first + 1}" else "", day.text.toString())
            // Today is white on current_day_background, other days of the month are dark grey with
            // no background, and padding cells are light grey.
            val colour = if (cell == todayCell) Color.WHITE else if (cell in first..last) 0xFF333333.toInt() else Color.LTGRAY
            assertEquals(colour, day.currentTextColor)
            assertEquals(if (cell == todayCell) R.drawable.current_day_background else null, view.drawable(day.id))
        }

        view.requireViewById<TextView>(R.id.month_year_text).text = ""
        sendAction(WeekCalendarWidget::class.java, "com.talmerel.blocos.ACTION_UPDATE_WEEK_WIDGET")
        assertEquals(format("MMMM yyyy"), manager.getViewFor(id).text(R.id.month_year_text))
    }
}
