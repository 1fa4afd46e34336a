/*
 * The start: runs the app in Robolectric as a phone would, with the stand-ins of stubs/. It plays the
 * widget host and the Flutter side and no more, and prints what the app shows. See the README:
 *   mvn -B test -Dtest=AppStart [-Dstop="dw glowny"] [-Dline=11] [-Dtrip=102]
 */
package com.evvotix.time4bus.stubs

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvotix.time4bus.R
import com.evvotix.time4bus.departures.StopDepartureService
import com.evvotix.time4bus.sip.TravelAssistantForegroundService
import com.evvotix.time4bus.widget.StopDeparturesWidget
import com.evvotix.time4bus.widget.StopDeparturesWidgetConfigureActivity
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val api = DeparturesApiStandIn().start()
        val flutter = FlutterSideStandIn(app, api.timetable)
        flutter.writeDatabase()
        flutter.writeUid("start-run")

        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(StopDeparturesWidget::class.java, R.layout.stop_departures_widget)
        configure(widgetId, System.getProperty("stop") ?: "dw glowny", System.getProperty("line") ?: "11")

        // The update broadcast goes straight to the provider for this one widget id; awaitMain
        // with a condition that already holds just drains the main looper once.
        app.sendBroadcast(Intent(app, StopDeparturesWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        awaitMain { true }
        println("Widget $widgetId: ${texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId))}")
        val factory = Robolectric.setupService(StopDepartureService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        factory.onCreate()
        factory.onDataSetChanged()
        for (i in 0 until factory.count) {
            println("  row: ${texts(factory.getViewAt(i).apply(app, FrameLayout(app)))}")
        }

        val trip = api.timetable.trips.first { it.id == (System.getProperty("trip") ?: "102").toInt() }
        val schedule = api.timetable.operators.first { it["id"].asInt == trip.operator_id }["schedule"].asString
        follow(api, flutter.startTrip(schedule, trip.id, trip.calls.first().stop, trip.calls.last().stop), trip.calls.last().at)
        api.server.shutdown()
    }

    private fun configure(widgetId: Int, query: String, line: String) {
        val controller = Robolectric.buildActivity(StopDeparturesWidgetConfigureActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.editTextSearchStop).setText(query)
        awaitMain { true }
        val stops = activity.findViewById<RecyclerView>(R.id.recyclerView)
        println("Stops for \"$query\": ${texts(stops)}")
        // Only the first stop in the search results is chosen, so the query alone decides which
        // stop the widget gets.
        stops.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        awaitMain { true }
        val lines = activity.findViewById<RecyclerView>(R.id.lines)
        println("Lines: ${texts(lines)}")
        (0 until lines.childCount).map { lines.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.lineName).text == line }.performClick()
        activity.findViewById<View>(R.id.addWidgetButton).performClick()
        println("Configured with line $line, result ${shadowOf(activity).resultCode} (RESULT_OK is ${android.app.Activity.RESULT_OK})")
    }

    private fun follow(api: DeparturesApiStandIn, intent: Intent, minutes: Double) {
        val service = Robolectric.buildService(TravelAssistantForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = mutableMapOf<Int, String>()
        var minute = 0.0
        while (!shadowOf(service).isStoppedBySelf && minute <= minutes + 2) {
            api.moveTo(minute)
            val requests = api.server.requestCount
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            awaitMain { api.server.requestCount > requests || shadowOf(service).isStoppedBySelf }
            Thread.sleep(300)
            awaitMain { true }
            shadowOf(manager).activeNotifications.forEach {
                val text = describe(it.notification)
                if (shown.put(it.id, text) != text) println("At minute $minute, notification ${it.id}: $text")
            }
            minute += 0.5
        }
        println("Assistant stopped: ${shadowOf(service).isStoppedBySelf}")
    }

    private fun describe(notification: Notification): String =
        notification.contentView?.let { texts(it.apply(app, FrameLayout(app))) }
            ?: "${shadowOf(notification).contentTitle}: ${shadowOf(notification).contentText}"

    private fun texts(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString()
        view is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotEmpty() }
            .joinToString(if (view is RecyclerView) " | " else " ")
        else -> ""
    }
}

/** Runs the main looper until the condition holds, for at most 10 s: the app's requests answer on OkHttp's threads. */
fun awaitMain(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}
