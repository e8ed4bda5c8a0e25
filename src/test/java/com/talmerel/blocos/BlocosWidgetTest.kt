/*
 * Checks what the blocks widget draws for the current hour and the next. It shows the weekday, the
 * two hour labels, and the colour of each ten-minute block in a row for this hour (frst_) and one
 * for the next (scnd_). Each test sets the local clock with atLocalTime, stores activities and
 * blocks JSON under the date key, places one widget and reads its views.
 */
package com.talmerel.blocos

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class BlocosWidgetTest : WidgetHost() {
    /**
     * Activity ids mapped to a colour and an emoji; -65536 and -16776961 are the ints of Color.RED
     * and Color.BLUE.
     */
    private val activities = """{"a":{"color":-65536,"emoji":"A"},"b":{"color":-16776961,"emoji":"B"}}"""
    /**
     * Background a block keeps when nothing paints it; toInt is needed because the literal is a
     * Long above Int.MAX_VALUE.
     */
    private val layoutColour = 0xFFF5F5F5.toInt()

    @Test
    fun labelsTheHoursAndColoursTheirBlocks() {
        // With the default minute of 30 the clock reads 10:30, so the labels are 10 and 11.
        atLocalTime(10)
        store(activities, """{"${key()}":[{"hour":10,"minute":0,"activityId":"a"},{"hour":10,"minute":50,"activityId":"b"},
            {"hour":11,"minute":10,"activityId":"a"}]}""")
        val view = place(BlocosWidget::class.java, R.layout.blocos_widget)

        assertEquals(SimpleDateFormat("EEEE", Locale.getDefault()).format(Date()).uppercase(), view.text(R.id.weekday_text))
        assertEquals("10", view.text(R.id.now_text))
        assertEquals("11", view.text(R.id.next_hour_text))
        assertEquals(-65536, view.colour(R.id.frst_zero))
        assertEquals(-16776961, view.colour(R.id.frst_fifty))
        assertEquals(layoutColour, view.colour(R.id.frst_ten))
        assertEquals(-65536, view.colour(R.id.scnd_ten))
        assertEquals(layoutColour, view.colour(R.id.scnd_zero))
    }

    @Test
    fun paintsUnknownActivitiesGreySkipsOtherHoursAndPutsOddMinutesOnZero() {
        atLocalTime(10)
        // 10:20 names an activity that is not stored and 10:30 has none, so both are painted grey.
        // 10:35 lands on the zero block, and 9:40 and 12:40 fall outside both rows.
        store(activities, """{"${key()}":[{"hour":10,"minute":20,"activityId":"gone"},{"hour":10,"minute":30},
            {"hour":10,"minute":35,"activityId":"b"},{"hour":9,"minute":40,"activityId":"a"},{"hour":12,"minute":40,"activityId":"a"}]}""")
        val view = place(BlocosWidget::class.java, R.layout.blocos_widget)

        assertEquals(0xFFE3E3E3.toInt(), view.colour(R.id.frst_twenty))
        assertEquals(0xFFE3E3E3.toInt(), view.colour(R.id.frst_thirty))
        assertEquals(-16776961, view.colour(R.id.frst_zero))
        assertEquals(layoutColour, view.colour(R.id.frst_fourty))
        assertEquals(layoutColour, view.colour(R.id.scnd_fourty))
    }

    @Test
    fun readsTheNextHourOfTheNextDateAt23() {
        atLocalTime(23)
        // Built after atLocalTime, so adding a day follows the moved zone.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // The next-hour row is read from tomorrow's key, so today's 0:10 entry does not paint
        // scnd_ten.
        store(activities, """{"${key()}":[{"hour":23,"minute":0,"activityId":"a"},{"hour":0,"minute":10,"activityId":"a"}],
            "${key(tomorrow)}":[{"hour":0,"minute":0,"activityId":"b"}]}""")
        val view = place(BlocosWidget::class.java, R.layout.blocos_widget)

        assertEquals("00", view.text(R.id.next_hour_text))
        assertEquals(-65536, view.colour(R.id.frst_zero))
        assertEquals(-16776961, view.colour(R.id.scnd_zero))
        assertEquals(layoutColour, view.colour(R.id.scnd_ten))
    }

    @Test
    fun drawsLabelsWithLayoutColoursFromEmptyOrMalformedStrings() {
        atLocalTime(10)
        // First both stores are empty, then valid activities come with truncated blocks JSON;
        // either way the labels still appear and the blocks keep the layout colour.
        for ((stored, blocks) in listOf("" to "", activities to "{\"${key()}\":[{\"hour\":10,")) {
            store(stored, blocks)
            val view = place(BlocosWidget::class.java, R.layout.blocos_widget)
            assertEquals("10", view.text(R.id.now_text))
            assertEquals("11", view.text(R.id.next_hour_text))
            assertEquals(layoutColour, view.colour(R.id.frst_zero))
        }
    }
}
