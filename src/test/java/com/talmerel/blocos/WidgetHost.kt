/*
 * Base for the widget tests: it supplies the app and a shadow widget manager, writes the
 * activities and blocks strings, places widgets and sends them actions. It also moves the clock
 * and reads back text, background colours and drawables.
 */
package com.talmerel.blocos

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.PreferenceHelper
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Robolectric as the launcher: places widgets and reads what their views show. */
@RunWith(RobolectricTestRunner::class)
abstract class WidgetHost {
    val app = RuntimeEnvironment.getApplication()
    /**
     * New views for every update make the host apply each one afresh, so tests read the views
     * drawn by the latest update.
     */
    val manager = shadowOf(AppWidgetManager.getInstance(app)).apply { setAlwaysRecreateViewsDuringUpdate(true) }
    /**
     * Captured before any test moves the zone and restored after each test.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    fun store(activities: String, blocks: String) {
        // commit writes synchronously, so a widget placed next reads these strings.
        PreferenceHelper.getPreferences(app).edit().putString("activities", activities).putString("blocks", blocks).commit()
    }

    fun place(provider: Class<out AppWidgetProvider>, layout: Int): View = manager.getViewFor(manager.createWidget(provider, layout))

    fun sendAction(provider: Class<*>, action: String) {
        app.sendBroadcast(Intent(app, provider).setAction(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves the default zone so that the clock reads hour:minute now. */
    fun atLocalTime(hour: Int, minute: Int = 30) {
        // Minutes past UTC midnight; the zone's offset is the target minus these, so at 14:00 UTC
        // a target of 10:30 gives -210 minutes.
        val utcMinutes = System.currentTimeMillis() / 60000 % (24 * 60)
        TimeZone.setDefault(SimpleTimeZone(((hour * 60 + minute - utcMinutes) * 60000).toInt(), "Test"))
    }

    /**
     * Day/month/year without padding; MONTH is zero-based, hence the +1.
     */
    fun key(calendar: Calendar = Calendar.getInstance()) =
        "${calendar.get(Calendar.DAY_OF_MONTH)}/${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.YEAR)}"

    fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    /**
     * Throws unless the background is a ColorDrawable.
     */
    fun View.colour(id: Int = this.id) = (requireViewById<View>(id).background as ColorDrawable).color
    /**
     * Resource id the background was created from, or null when there is no background.
     */
    fun View.drawable(id: Int = this.id) = requireViewById<View>(id).background?.let { shadowOf(it).createdFromResId }
}
