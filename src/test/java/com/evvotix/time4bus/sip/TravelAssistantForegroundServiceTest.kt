/*
 * Drives TravelAssistantForegroundService under Robolectric against the mock web server behind
 * api, with FlutterSideStandIn writing the trip into shared preferences. A test starts the service
 * with a trip intent, then moves api on and idles the main looper in 5 s steps so that the service
 * polls. It reads the rows of the ongoing assistant notification and the text of the separate
 * alert notification. Ending a trip is checked through stopSelf, the preferences left behind and
 * the local DELETE_TRAVEL broadcast, which the receiver registered in init records. The last two
 * tests call the minute-text and colour helpers directly.
 */
package com.evvotix.time4bus.sip

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evvotix.time4bus.R
import com.evvotix.time4bus.stubs.DeparturesApiStandIn
import com.evvotix.time4bus.stubs.FlutterSideStandIn
import com.evvotix.time4bus.stubs.awaitMain
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TravelAssistantForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = DeparturesApiStandIn().start()
    /**
     * Only the UID is written up front; the trip itself comes from startTrip when a test starts
     * the service.
     */
    private val flutter = FlutterSideStandIn(app, api.timetable).apply { writeUid("uid-trip") }
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Actions of the local broadcasts received, filled by the receiver in init and read by
     * assertTripFinished.
     */
    private val deleted = mutableListOf<String>()

    init {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                deleted += intent.action!!
            }
        }, IntentFilter(TravelAssistantForegroundService.DELETE_TRAVEL))
    }

    @After
    fun stop() = api.server.shutdown()

    /**
     * Defaults to trip 102 from KRK-001-01 to KRK-006-01 and uses start id 1, so later commands
     * within a test pass 2.
     */
    private fun start(trip: Int = 102, from: String = "KRK-001-01", to: String = "KRK-006-01"): ServiceController<TravelAssistantForegroundService> =
        Robolectric.buildService(TravelAssistantForegroundService::class.java, flutter.startTrip("krakow", trip, from, to))
            .create().startCommand(0, 1)

    /**
     * Runs the service's 5 s poll until the condition holds. Under Robolectric the trip's answers come on
     * OkHttp's threads, so the first may come before startForeground, which then clears the rows.
     */
    private fun awaitPolled(condition: () -> Boolean) =
        awaitMain { ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); condition() }

    /**
     * Every alert is read under the same id, so only the newest alert's text can be seen.
     */
    private fun alert() = notifications.getNotification(NotificationChannelManage.NOTIFICATION_ID())

    /**
     * Null while no alert has been posted, which never equals an expected text.
     */
    private fun alertText() = alert()?.let { shadowOf(it).contentText.toString() }

    /** A finished service whose last answer was on its way polls on, so only polls for the minute's alert are run. */
    private fun awaitAlert(text: String, await: (() -> Boolean) -> Boolean = ::awaitMain) =
        assertTrue("$text, was ${alertText()}", await { alertText() == text })

    /**
     * Applies the RemoteViews into a throwaway parent and reads one TextView's text, as the
     * notification would show it.
     */
    private fun Notification.row(id: Int) = contentView.apply(app, FrameLayout(app)).findViewById<TextView>(id).text.toString()

    private fun assistant() = notifications.getNotification(NotificationChannelManage.ASSISTANT_NOTIFICATION_ID())

    private fun awaitLocationRow(text: String) = assertTrue(text, awaitPolled { assistant().row(R.id.textViewLocation) == text })

    /**
     * After a finish, only the UID key may be left in the Flutter preferences, and DELETE_TRAVEL
     * must be the only action received; toSet lets it arrive more than once.
     */
    private fun assertTripFinished(service: TravelAssistantForegroundService) {
        assertTrue(shadowOf(service).isStoppedBySelf)
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals(setOf("flutter.UID"), prefs.all.keys)
        assertEquals(setOf(TravelAssistantForegroundService.DELETE_TRAVEL), deleted.toSet())
    }

    @Test
    fun followsTheTripInAForegroundNotification() {
        // The first request, with OkHttp's retry of it, loses its connection; polling goes on.
        val dropped = AtomicInteger()
        api.server.setDispatcher(object : Dispatcher() {
            // Requests 0 and 1 are cut off after being read; from the third request on, api
            // answers normally.
            override fun dispatch(request: RecordedRequest) = if (dropped.getAndIncrement() < 2)
                MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else api.dispatch(request)
        })
        val service = start().get()
        // Before any answer has arrived, the foreground notification already carries the target
        // stop's name.
        val foreground = shadowOf(service).lastForegroundNotification
        assertTrue(foreground.row(R.id.textViewStopTarget).startsWith("Św. Wawrzyńca"))
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel(NotificationChannelManage.ASSISTANT_TAG()))
        assertNotNull(manager.getNotificationChannel(NotificationChannelManage.DESTINATION_STOP_TAG()))

        // Waits for the first filled status row, which needs an answer to get through after the
        // two dropped requests.
        assertTrue(awaitPolled { assistant().row(R.id.textViewNextStopStatus).isNotEmpty() })
        // 5 min and 15 min are trip 102's times at its boarding and target stops; no location
        // permission is granted in this test.
        assertEquals(listOf("Dworzec Główny 01", "Departs in 5 min", "Św. Wawrzyńca 02", "Arrives in 15 min", "Location permission not granted"),
            listOf(R.id.textViewNextStop, R.id.textViewNextStopStatus, R.id.textViewStopTarget, R.id.textViewTargetTime, R.id.textViewLocation)
                .map { assistant().row(it) })
    }

    @Test
    fun alertsFromThePolledTripThenTheEndOfTravel() {
        val service = start().get()
        // 5.5, 12.5 and 15.5 sit just past trip 102's times of 5, 12 and 15 min at the boarding
        // stop, the stop before the target and the target.
        api.moveTo(5.5)
        awaitAlert("Bus 11 is at the stop: get in now", ::awaitPolled)
        assertEquals("Dworzec Główny 01", shadowOf(alert()).contentTitle)
        // Stop alerts go to the destination-stop channel, not to the assistant's channel.
        assertEquals(NotificationChannelManage.DESTINATION_STOP_TAG(), alert()!!.channelId)
        api.moveTo(12.5)
        awaitAlert("Get off at the next stop", ::awaitPolled)
        assertEquals("Św. Wawrzyńca", shadowOf(alert()).contentTitle)
        api.moveTo(15.5)
        awaitAlert("Get off now", ::awaitPolled)
        // The next tick after get off now ends the travel.
        assertTrue(awaitPolled { shadowOf(service).isStoppedBySelf })
        val end = notifications.getNotification(NotificationChannelManage.ASSISTANT_END_NOTIFICATION_ID())
        assertEquals("End of travel", shadowOf(end).contentTitle)
        assertTripFinished(service)
    }

    @Test
    fun getInNowTextFollowsTheVehicleTypeAndATripThatIsNotRealHasNoData() {
        // Each trip, boarding stop and moment gives the vehicle word used (tram, tube, train,
        // bus); each service is stopped with ACTION_STOP_SELF before the next one starts.
        mapOf(
            Triple(101, "KRK-001-01", 2.5) to "Tram 4 is at the stop: get in now",
            Triple(104, "KRK-005-01", 7.5) to "Tube M1 is at the stop: get in now",
            Triple(105, "KRK-001-01", 20.5) to "Train K2 is at the stop: get in now",
            Triple(106, "KRK-001-01", 30.5) to "Bus 11 is at the stop: get in now",
        ).forEach { (trip, text) ->
            api.moveTo(trip.third)
            val controller = start(trip.first, trip.second, "KRK-004-01")
            awaitAlert(text)
            controller.withIntent(Intent(app, TravelAssistantForegroundService::class.java)
                .setAction(TravelAssistantForegroundService.ACTION_STOP_SELF)).startCommand(0, 2)
        }

        // A new trip started on a running service starts from its own first stop.
        api.moveTo(2.5)
        val running = start(101, "KRK-001-01", "KRK-004-01")
        awaitAlert("Tram 4 is at the stop: get in now")
        api.moveTo(7.5)
        // A second trip intent to the running service, with start id 2, replaces the trip: the
        // alert that follows is for line M1 at its own boarding stop.
        running.withIntent(flutter.startTrip("krakow", 104, "KRK-005-01", "KRK-004-01")).startCommand(0, 2)
        awaitAlert("Tube M1 is at the stop: get in now")

        // Trip 103 is not real, so the assistant notification switches to the no-data layout
        // instead of rows.
        start(103, "KRK-001-01", "KRK-003-01")
        assertTrue(awaitMain { assistant().contentView.layoutId == R.layout.notification_assistant_no_data })
    }

    @Test
    fun alertsByLocationAndTheProvidersRow() {
        // Once fine location is granted, the row shows the providers' state instead of the missing
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        awaitLocationRow("Location on")
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // With both providers off the row reads Location off; turning GPS alone back on is enough
        // for Location on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        awaitLocationRow("Location off")
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        awaitLocationRow("Location on")

        // Updates come at most every 1.5 s.
        fun fix(latitude: Double, longitude: Double) = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS).also { _ -> locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }) }
        // About 30 m from M. Politechnika, the stop before the target, before the trip has started.
        fix(50.0712, 19.9423)
        // The default wait runs no 5 s poll ticks, so this alert comes from the location fix
        // alone.
        awaitAlert("Get off at the next stop")
        // About 30 m from Św. Wawrzyńca, the target.
        fix(50.0488, 19.9473)
        awaitAlert("Get off now")
    }

    @Test
    fun finishStopsTheServiceAndClearsTheTrip() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Network is enabled as well, so a location listener is registered for the finish to
        // remove, as checked below.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The finish comes while the first answer is on its way.
        api.server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = api.dispatch(request).setHeadersDelay(500, TimeUnit.MILLISECONDS)
        })
        val controller = start()
        // The foreground notification has exactly one action, Finish; the saved intent of its
        // pending intent is fed back as start command 2.
        val finish = shadowOf(controller.get()).lastForegroundNotification.actions.single()
        assertEquals("Finish", finish.title)
        controller.withIntent(shadowOf(finish.actionIntent).savedIntent).startCommand(0, 2)
        awaitMain { deleted.isNotEmpty() }
        assertTripFinished(controller.get())
        // Nothing follows the trip any more: no location listener and no later request.
        assertEquals(0, locations.getLocationUpdateListeners().size)
        // Gives the answer delayed by 500 ms time to land before the request count is read.
        Thread.sleep(1000)
        val requests = api.server.requestCount
        // Runs poll ticks with a condition that never holds; none of them may add a request.
        awaitPolled { false }
        assertEquals(requests, api.server.requestCount)
    }

    @Test
    fun departureMinutesTexts() {
        // The first argument is a status code and the second the minutes.
        val departure = { status: Int, minutes: Int -> getDepartureMinutesString(app, status, minutes) }
        // Status 1: 135 min gives 2 h 15 min and 3 stays 3; below 3 the text reads in a moment,
        // with one minute added, so 2 shows 3 and 0 shows 1.
        assertEquals(listOf("Departs in 2 h 15 min", "Departs in 3 min", "Departs in a moment (3 min)", "Departs in a moment (1 min)"),
            listOf(135, 3, 2, 0).map { departure(1, it) })
        // Status 0 at 0 min reads At the stop; 60 switches to hours, 59 stays in minutes and 1
        // reads in a moment (2 min).
        assertEquals(listOf("At the stop", "Departs in 1 h 0 min", "Departs in 59 min", "Departs in a moment (2 min)"),
            listOf(0, 60, 59, 1).map { departure(0, it) })
        // Status 2 at 0 is plain Departed; negative minutes keep their sign in both parts, so -75
        // gives -1 h -15 min.
        assertEquals(listOf("Departed", "Departed -1 min", "Departed -59 min", "Departed -1 h -15 min"),
            listOf(0, -1, -59, -75).map { departure(2, it) })
    }

    @Test
    fun targetMinutesTextsAndColours() {
        val target = { status: Int, minutes: Int -> getTargetMinutesString(app, status, minutes) }
        // Statuses 1 and 0 follow the same rules as departures, with Arrives in place of Departs;
        // for example 121 gives 2 h 1 min and 2 gives in a moment (3 min).
        assertEquals(listOf("Arrives in 1 h 0 min", "Arrives in 3 min", "Arrives in a moment (3 min)"),
            listOf(60, 3, 2).map { target(1, it) })
        assertEquals(listOf("At the stop", "Arrives in 2 h 1 min", "Arrives in 10 min", "Arrives in a moment (3 min)"),
            listOf(0, 121, 10, 2).map { target(0, it) })
        // Status 2 has no Departed wording: 0 prints Arrives in 0 min, and -61 splits into -1 h -1
        // min.
        assertEquals(listOf("Arrives in 0 min", "Arrives in -59 min", "Arrives in -1 h -1 min"),
            listOf(0, -59, -61).map { target(2, it) })

        // A trip that is not real is OFFLINE whatever its minutes; otherwise 0 min is RED and 1
        // min is VEHICLE.
        assertEquals(listOf(MinutesColor.OFFLINE, MinutesColor.RED, MinutesColor.VEHICLE),
            listOf(true to 5, false to 0, false to 1).map { (notReal, minutes) -> getMinutesColor(notReal, minutes) })
    }
}
