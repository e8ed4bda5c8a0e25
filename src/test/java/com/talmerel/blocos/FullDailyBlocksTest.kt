/*
 * Checks the all-day grid widget: its date header, that its GridView is bound to
 * FullDailyBlocksRemoteViewsService, and the factory's 168 cells. These form 24 rows, each an hour
 * label followed by six ten-minute blocks. Most tests build the factory straight from the service
 * and apply its RemoteViews as a host would, reading stored blocks under today's key.
 */
package com.talmerel.blocos

import android.content.Intent
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.RemoteViewsService.RemoteViewsFactory
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FullDailyBlocksTest : WidgetHost() {
    private val activities = """{"a":{"color":-65536,"emoji":"A"},"b":{"color":-16776961,"emoji":"B"}}"""

    /**
     * Robolectric creates the service, and onCreate is called on the returned factory before it is
     * read, as a host does.
     */
    private fun factory(): RemoteViewsFactory = Robolectric.setupService(FullDailyBlocksRemoteViewsService::class.java)
        .onGetViewFactory(Intent(app, FullDailyBlocksRemoteViewsService::class.java)).apply { onCreate() }

    /** The cell at a grid position, as the host applies it. */
    private fun RemoteViewsFactory.at(position: Int) = getViewAt(position).apply(app, FrameLayout(app)) as TextView

    /**
     * Row hour*7 starts with the label, +1 skips it and minute/10 picks the block; 7:20 gives 49 +
     * 2 + 1 = 52.
     */
    private fun RemoteViewsFactory.cell(hour: Int, minute: Int) = at(hour * 7 + minute / 10 + 1)

    @Test
    fun showsTheDateAndBindsTheGridToItsServiceOnEveryUpdate() {
        store(activities, """{"${key()}":[{"hour":0,"minute":0,"activityId":"a"}]}""")
        val ids = manager.createWidgets(FullDailyBlocksWidget::class.java, R.layout.full_daily_blocks_widget, 2)
        val date = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(Date())
        val grid = manager.getViewFor(ids[0]).requireViewById<GridView>(R.id.daily_blocks_grid)
        assertEquals(date, manager.getViewFor(ids[0]).text(R.id.date_text))
        assertEquals(168, grid.adapter.count)
        // Position 1 is the 00:00 block, which shows the stored activity's emoji.
        assertEquals("A", (grid.adapter.getView(1, null, grid) as TextView).text.toString())

        ids.forEach { manager.getViewFor(it).requireViewById<TextView>(R.id.date_text).text = "" }
        sendAction(FullDailyBlocksWidget::class.java, FullDailyBlocksWidget.ACTION_UPDATE_FULL_DAILY_BLOCKS_WIDGET)
        ids.forEach { assertEquals(date, manager.getViewFor(it).text(R.id.date_text)) }
    }

    @Test
    fun gridLabelsHoursAndColoursBlocksByActivity() {
        // 7:30 names an activity that is not stored and 7:40 has no block; both get the same
        // drawable.
        store(activities, """{"${key()}":[{"hour":7,"minute":20,"activityId":"b"},{"hour":7,"minute":30,"activityId":"gone"}]}""")
        val factory = factory()
        assertEquals(168, factory.count)
        for (hour in 0 until 24) assertEquals("%02d".format(hour), factory.at(hour * 7).text)
        assertEquals(-16776961, factory.cell(7, 20).colour())
        assertEquals(R.drawable.block_without_activity, factory.cell(7, 30).drawable())
        assertEquals(R.drawable.block_without_activity, factory.cell(7, 40).drawable())
    }

    @Test
    fun gridShowsTheEmojiOnlyWhereAnActivityStarts() {
        store(activities, """{"${key()}":[{"hour":7,"minute":40,"activityId":"b"},{"hour":7,"minute":50,"activityId":"a"},
            {"hour":8,"minute":0,"activityId":"a"},{"hour":8,"minute":10,"activityId":"b"},{"hour":8,"minute":20,"activityId":"a"}]}""")
        val factory = factory()
        val shown = listOf(7 to 40, 7 to 50, 8 to 0, 8 to 10, 8 to 20).map { (h, m) -> factory.cell(h, m).text.toString() }
        // The emoji appears only when the activity differs from the block before it, across rows
        // too. 8:00 repeats the a from 7:50 and stays empty, while 8:20 follows b and shows A.
        assertEquals(listOf("B", "A", "", "B", "A"), shown)
    }

    @Test
    fun gridReloadsNewDataAndKeepsItWhenTheStoreIsEmptied() {
        store(activities, """{"${key()}":[{"hour":9,"minute":0,"activityId":"a"}]}""")
        val factory = factory()
        store(activities, """{"${key()}":[{"hour":9,"minute":0,"activityId":"b"}]}""")
        factory.onDataSetChanged()
        assertEquals("B", factory.cell(9, 0).text.toString())
        // After the store is emptied, onDataSetChanged leaves the blocks loaded earlier in place.
        store("", "")
        factory.onDataSetChanged()
        assertEquals("B", factory.cell(9, 0).text.toString())
    }
}
