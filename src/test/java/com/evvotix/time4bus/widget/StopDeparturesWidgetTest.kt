/*
 * Tests the stop-departures home-screen widget under Robolectric: its configure activity, the
 * provider's update and delete handling, and the row factory of StopDepartureService. Before each
 * test, FlutterSideStandIn writes the stops database and a UID, and the mock web server behind api
 * answers the row requests. The configure tests type a query, pick a stop row and tap line rows,
 * press add, then read back the saved widget preferences and the views pushed to the widget. The
 * update tests broadcast to the provider and inspect views, click targets and the scheduled alarm;
 * the row tests build the factory directly and read each RemoteViews row.
 */
package com.evvotix.time4bus.widget

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvotix.time4bus.MainActivity
import com.evvotix.time4bus.R
import com.evvotix.time4bus.departures.StopDepartureService
import com.evvotix.time4bus.stubs.DeparturesApiStandIn
import com.evvotix.time4bus.stubs.FlutterSideStandIn
import com.evvotix.time4bus.stubs.awaitMain
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StopDeparturesWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = DeparturesApiStandIn().start()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * A widget instance registered with the shadow AppWidgetManager; its id keys every saved
     * preference below.
     */
    private val widgetId = widgets.createWidget(StopDeparturesWidget::class.java, R.layout.stop_departures_widget)

    init {
        FlutterSideStandIn(app, api.timetable).apply { writeDatabase(); writeUid("uid-widget") }
    }

    @After
    fun stop() = api.server.shutdown()

    /**
     * A null id starts the activity without EXTRA_APPWIDGET_ID, which configureRules expects to
     * cancel.
     */
    private fun configure(id: Int?): StopDeparturesWidgetConfigureActivity =
        Robolectric.buildActivity(StopDeparturesWidgetConfigureActivity::class.java,
            Intent().apply { id?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }).setup().get()

    /**
     * Sets the search text, lets the main looper run the search, then reads the stop name from
     * every bound row; a row that is not laid out makes the !! throw.
     */
    private fun Activity.search(query: String): List<String> {
        findViewById<EditText>(R.id.editTextSearchStop).setText(query)
        awaitMain { true }
        val stops = findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until stops.adapter!!.itemCount).map {
            stops.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.stopName).text.toString()
        }
    }

    private fun Activity.pickStop(position: Int) {
        findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        awaitMain { true }
    }

    private fun Activity.lines(): List<View> = findViewById<RecyclerView>(R.id.lines).let { lines ->
        (0 until lines.adapter!!.itemCount).map { lines.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Clicks the first line row with exactly that name; a name that is not listed throws from
     * first.
     */
    private fun Activity.tapLine(name: String) =
        lines().first { it.findViewById<TextView>(R.id.lineName).text == name }.performClick()

    /**
     * Builds the factory for widgetId that the widget's list would use, and runs onCreate and
     * onDataSetChanged so the departures are fetched before any row is read.
     */
    private fun rows(): List<RemoteViews> {
        val factory = Robolectric.setupService(StopDepartureService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        factory.onCreate()
        factory.onDataSetChanged()
        return (0 until factory.count).map { factory.getViewAt(it) }
    }

    private fun RemoteViews.view() = apply(app, FrameLayout(app))

    // A row's fill-in intent is applied only inside the host's list, so it is read from its click action.
    private fun RemoteViews.fillInIntent() = ReflectionHelpers.getField<List<Any>>(this, "mActions")
        .mapNotNull { runCatching { ReflectionHelpers.getField<Any>(it, "mResponse") }.getOrNull() }
        .single().let { ReflectionHelpers.getField<Intent>(it, "mFillIntent") }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The resource id the row's vehicle icon was created from, compared with drawables below.
     */
    private fun View.icon() = shadowOf(findViewById<ImageView>(R.id.vehicleImageView).drawable).createdFromResId

    @Test
    fun configureListsStopsAndLinesThenAddSavesAndPushesTheWidget() {
        val activity = configure(widgetId)
        // dw matches Dworzec and the accent is ignored, so dw glowny finds Dworzec Główny 01.
        assertEquals(listOf("Dworzec Główny 01"), activity.search("dw glowny"))
        activity.pickStop(0)
        // The picked stop's lines in the order the screen lists them.
        assertEquals(listOf("4", "11", "N1", "M1", "K2"), activity.lines().map { it.text(R.id.lineName) })
        assertEquals("Dworzec Główny 01", activity.findViewById<View>(R.id.constraintLayoutStop).text(R.id.stopName))
        activity.tapLine("11")
        activity.findViewById<Button>(R.id.addWidgetButton).performClick()

        // Add stores the operator, stop code, name, direction and chosen lines under the widget
        // id.
        assertEquals(listOf("krakow", "KRK-001-01", "Dworzec Główny 01", "Centrum", "11"), listOf(
            loadOperatorPref(app, widgetId), loadStopFullcodePref(app, widgetId), loadStopNamePref(app, widgetId),
            loadStopDirectionPref(app, widgetId), loadStopLinesPref(app, widgetId)))
        // The add also pushes views to the widget at once, showing the saved name, lines and
        // direction.
        val view = widgets.getViewFor(widgetId)
        assertEquals(listOf("Dworzec Główny 01", "11", "Centrum"), listOf(R.id.stopName, R.id.lines, R.id.directionName).map { view.text(it) })
        // The activity returns OK with the widget id and closes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun configureRules() {
        // Without a widget id, the screen cancels at once.
        val cancelled = configure(null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertTrue(cancelled.isFinishing)

        val activity = configure(widgetId)
        // Case, diacritics and the abbreviations al, os, pl, dw, m and sw all find the stop.
        mapOf("DWORZEC GŁÓWNY" to "Dworzec Główny 01", "dworzec glowny" to "Dworzec Główny 01", "AL. RÓŻ" to "Al. Róż 01",
            "aleja roz" to "Al. Róż 01", "os na skarpie" to "Os. Na Skarpie 01", "pl. centralny" to "Pl. Centralny 01",
            "m politechnika" to "M. Politechnika 01", "sw wawrzynca" to "Św. Wawrzyńca 02", "Świętego Wawrzyńca" to "Św. Wawrzyńca 02",
        ).forEach { (query, stop) -> assertEquals(query, listOf(stop), activity.search(query)) }
        assertEquals(listOf<String>(), activity.search("xyz"))
        // Dworzec Zachodni belongs to the operator that is not selected.
        assertEquals(listOf("Dworzec Główny 01"), activity.search("dworzec"))

        val add = activity.findViewById<Button>(R.id.addWidgetButton)
        activity.search("dw glowny")
        activity.pickStop(0)
        // Picking a stop alone leaves add disabled; each tap on a line toggles it, so a second tap
        // on 4 disables add again.
        assertFalse(add.isEnabled)
        activity.tapLine("4")
        assertTrue(add.isEnabled)
        activity.tapLine("4")
        assertFalse(add.isEnabled)
        activity.tapLine("N1")
        activity.tapLine("4")
        // 4 and N1 are picked at the first stop before switching to Al. Róż.
        activity.search("al roz")
        activity.pickStop(0)
        assertFalse(add.isEnabled)
        // The new stop's rows, line 4 among them in the same row, start unpicked.
        assertTrue(activity.lines().none { it.isSelected })
        activity.tapLine("4")
        add.performClick()
        assertEquals("4", loadStopLinesPref(app, widgetId))
        // Only the line picked at the new stop is saved, under the new stop's code.
        assertEquals("KRK-002-01", loadStopFullcodePref(app, widgetId))

        // With no operator selected, a search finds nothing.
        SQLiteDatabase.openDatabase(app.getDatabasePath("db.sqlite").path, null, 0).use { it.execSQL("UPDATE operators SET current_selected = 0") }
        assertEquals(listOf<String>(), configure(widgetId).search("dworzec"))
    }

    @Test
    fun updateBuildsEachWidgetFromItsPrefsAndSetsTheAlarm() {
        val withoutLines = widgets.createWidget(StopDeparturesWidget::class.java, R.layout.stop_departures_widget)
        // An empty lines string means no line filter; the second widget is saved that way.
        saveStopPref(app, widgetId, "krakow", "KRK-001-01", "Dworzec Główny 01", "Centrum", "4,11")
        saveStopPref(app, withoutLines, "krakow", "KRK-002-01", "Al. Róż 01", "Nowa Huta", "")
        app.sendBroadcast(Intent(app, StopDeparturesWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId, withoutLines)))
        // Lets the update that the broadcast triggers run on the main looper before the views are
        // read.
        awaitMain { true }

        val view = widgets.getViewFor(widgetId)
        assertEquals(listOf("Dworzec Główny 01", "4,11", "Centrum"), listOf(R.id.stopName, R.id.lines, R.id.directionName).map { view.text(it) })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.lines).visibility)
        assertEquals("Al. Róż 01", widgets.getViewFor(withoutLines).text(R.id.stopName))
        // With no lines saved, the lines view is hidden rather than shown empty.
        assertEquals(View.GONE, widgets.getViewFor(withoutLines).findViewById<View>(R.id.lines).visibility)

        for (id in listOf(R.id.header, R.id.stopName)) {
            // Both the header and the stop name open MainActivity with this widget's operator and
            // stop code.
            view.findViewById<View>(id).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            assertEquals("krakow", opened.getStringExtra("OPERATOR_ID"))
            assertEquals("KRK-001-01", opened.getStringExtra("STOP_FULLCODE"))
        }

        // Refresh sends an update for this widget alone, under the single-id extra.
        view.findViewById<View>(R.id.refreshImageView).performClick()
        val refresh = shadowOf(app).broadcastIntents.last()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.action)
        assertEquals(widgetId, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // The refresh keeps the widget's views, also when the host builds them again.
        awaitMain { true }
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId)
        assertEquals("Dworzec Główny 01", widgets.getViewFor(widgetId).text(R.id.stopName))

        // A single repeating alarm covers both widgets: it fires every 60 s of elapsed time, first
        // 60 s from now, and updates both ids in order.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals(60_000L, alarm.interval)
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, alarm.triggerAtTime)
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        val update = shadowOf(alarm.operation).savedIntent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
        assertEquals(listOf(widgetId, withoutLines), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
    }

    @Test
    fun removingAWidgetDropsExactlyItsPrefs() {
        // other is never created as a widget, only given prefs, so deleting widgetId must leave
        // them untouched.
        val other = widgetId + 1
        saveStopPref(app, widgetId, "krakow", "KRK-001-01", "Dworzec Główny 01", "Centrum", "4")
        saveStopPref(app, other, "krakow", "KRK-002-01", "Al. Róż 01", "Nowa Huta", "11")
        app.sendBroadcast(Intent(app, StopDeparturesWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        awaitMain { true }
        val prefs = app.getSharedPreferences("com.evvotix.time4bus.widget.StopDeparturesWidget", 0).all
        // A key is appwidget_, then the field, then the id; for an id of 7, that gives
        // appwidget_operator_7 and four similar keys.
        assertEquals(setOf("operator_", "fullcode_", "stop_name_", "stop_direction_", "stop_lines_").map { "appwidget_$it$other" }.toSet(), prefs.keys)
    }

    @Test
    fun rowsShowTheSavedStopsDeparturesOfTheSavedLines() {
        saveStopPref(app, widgetId, "krakow", "KRK-001-01", "Dworzec Główny 01", "Centrum", "4,11")
        val remoteViews = rows()
        val rows = remoteViews.map { it.view() }
        assertEquals(listOf("4", "4", "11", "11"), rows.map { it.text(R.id.line) })
        // -1 stays as it is, the tram at 2 min shows 3 min, and 5 and 30 are shown as they are.
        assertEquals(listOf("-1 min", "3 min", "5 min", "30 min"), rows.map { it.text(R.id.departureHour) })
        val request = api.server.takeRequest()
        assertEquals("4,11", request.requestUrl!!.queryParameter("lines"))
        assertEquals("uid-widget", request.getHeader("UID"))
        val fillIn = remoteViews[2].fillInIntent()
        assertEquals(102, fillIn.getIntExtra("TRIP_ID", -1))
        assertEquals("krakow", fillIn.getStringExtra("OPERATOR_ID"))
        assertEquals("KRK-001-01", fillIn.getStringExtra("STOP_FULLCODE"))

        // An answer that takes longer than a second still makes the rows.
        api.server.setDispatcher(object : Dispatcher() {
            // Delays the headers by 1.5 s, longer than a second.
            override fun dispatch(request: RecordedRequest) = api.dispatch(request).setHeadersDelay(1500, TimeUnit.MILLISECONDS)
        })
        assertEquals(listOf("4", "4", "11", "11"), rows().map { it.view().text(R.id.line) })
    }

    @Test
    fun rowsTimeTextsAndIcons() {
        saveStopPref(app, widgetId, "krakow", "KRK-001-01", "Dworzec Główny 01", "Centrum", "")
        val rows = rows().map { it.view() }
        // The departure 75 min after api's origin, written as hour and minute in the default time
        // zone.
        val night = SimpleDateFormat("HH:mm").format(Date(api.origin + 75 * DeparturesApiStandIn.MINUTE))
        // Below 0 as is, 0 to 2 one more, 3 to 59 as is, 60 and up as the hour of leaving.
        assertEquals(listOf("-1 min", "3 min", "5 min", "10 min", "20 min", "30 min", night), rows.map { it.text(R.id.departureHour) })
        // The trolleybus (TR) on line 11 is of a type the widget doesn't know: it gets the bus icon.
        assertEquals(listOf(R.drawable.ic_trum_offline, R.drawable.ic_trum_online, R.drawable.ic_bus_online, R.drawable.ic_metro_online,
            R.drawable.ic_train_online, R.drawable.ic_bus_online, R.drawable.ic_bus_offline), rows.map { it.icon() })
    }
}
