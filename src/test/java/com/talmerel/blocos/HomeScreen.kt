package com.talmerel.blocos

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.PreferenceHelper
import java.util.Date

/**
 * The start, not a test: Robolectric plays the launcher. Stores -Dactivities and -Dblocks as the
 * app does, places one of each widget that the manifest declares, prints what each shows (the
 * daily grid through the adapter that the host builds from its RemoteViewsService), then fires
 * the midnight alarm. Surefire's default patterns skip it; run it with -Dtest=HomeScreen.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // commit writes before any widget is placed, so the first update reads these values.
        // Properties that are not set are stored as "".
        PreferenceHelper.getPreferences(app).edit()
            .putString("activities", System.getProperty("activities", ""))
            .putString("blocks", System.getProperty("blocks", "")).commit()

        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Each update is applied into a new host frame, as a launcher's host view takes it; only
        // then does Robolectric bind the grid's RemoteViewsService.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        // Providers are the receivers of APPWIDGET_UPDATE in this package. GET_META_DATA is needed
        // for loadXmlMetaData.
        val providers = app.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
        for (provider in providers.map { it.activityInfo }) {
            val info = provider.loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
            // Advances the parser to the root tag, because attributes are read only from the
            // current tag.
            while (info.name != "appwidget-provider") info.next()
            // Gives 0 when the attribute is absent.
            val layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
            @Suppress("UNCHECKED_CAST")
            val id = manager.createWidget(Class.forName(provider.name) as Class<out AppWidgetProvider>, layout)
            // Delivers ENABLED, as a first placement would, so that providers schedule the
            // midnight alarm.
            manager.getAppWidgetProviderFor(id).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
            println("== ${provider.name.substringAfterLast('.')} (id $id)")
            show(manager.getViewFor(id))
        }

        // Only the alarm's own delivery is run: Robolectric would hand each explicit
        // APPWIDGET_UPDATE to all four providers, so the broadcasts are reported as sent.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Counts the broadcasts already sent, so only those caused by the alarm are printed.
        val sent = shadowOf(app).broadcastIntents.size
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).runOneTask()
        println("== midnight alarm")
        shadowOf(app).broadcastIntents.drop(sent).filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }.forEach {
            println("update ${it.component?.shortClassName} ids ${it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList()}")
        }
        // Prints null if nothing was rescheduled.
        println("next alarm ${alarms.peekNextScheduledAlarm()?.let { Date(it.triggerAtMs) }}")
    }

    private fun show(view: View) {
        // Only views with an id are printed by name.
        if (view.id != View.NO_ID) println("${app.resources.getResourceEntryName(view.id)}: ${cell(view)}")
        // Prints the grid seven cells per line, one hour per line.
        if (view is GridView) (0 until view.adapter.count).map { cell(view.adapter.getView(it, null, view)) }
            .chunked(7).forEach { println(it.joinToString(" | ")) }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }

    private fun cell(view: View): String {
        val text = if (view is TextView) "\"${view.text}\"" else view.javaClass.simpleName
        // A view without a background prints only its text.
        val background = view.background ?: return text
        val colour = (background as? ColorDrawable)?.color
        // Colour backgrounds print as ARGB hex; any other background prints its drawable resource
        // name.
        return "$text " + if (colour != null) "#%08X".format(colour)
            else app.resources.getResourceEntryName(shadowOf(background).createdFromResId)
    }
}
