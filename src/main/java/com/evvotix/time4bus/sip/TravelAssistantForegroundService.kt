/*
 * Runs as a foreground service that follows one trip: it takes the trip and stop data from the
 * starting intent, polls the trip through Retrofit every five seconds, and redraws one ongoing
 * notification with the current and target stops. Location fixes from the network and GPS
 * providers are compared with the target stop and the stop before it, and both this path and the
 * polling path can post "get on", "get off at the next stop" or "get off now" alerts.
 * notifyOnStopState is shared by both paths and gates those alerts; once it is COMPLETED, the next
 * refresh posts an end-of-travel notification and stops the service. The notification's finish
 * button sends ACTION_STOP_SELF back here, which clears the stored trip keys and broadcasts
 * DELETE_TRAVEL.
 */
package com.evvotix.time4bus.sip

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evvotix.time4bus.MainActivity
import com.evvotix.time4bus.R
import com.evvotix.time4bus.departures.DeparturesViewModel
import com.evvotix.time4bus.departures.model.Trip
import com.evvotix.time4bus.departures.model.TripElement

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TravelAssistantForegroundService : Service() {
    /**
     * setServiceIntentValues fills these from the intent extras, and the Int ones become -1 when
     * an extra is missing; refreshTrip force-unwraps operatorName and tripId.
     */
    var operatorName: String? = null
    var operatorId: Int? = null
    var startStopId: Int? = null
    var startStopFullcode: String? = null
    var targetStopId: Int? = null
    var targetStopFullcode: String? = null
    var targetStopName: String? = null
    var tripId: Int? = null

    /**
     * Set only when location permission is granted, and kept current by the listener's provider
     * callbacks; createAssistantNotification reads it only when isLocationPermission is true.
     */
    var isGpsProvider: Boolean? = null
    /**
     * os, pInfo, uid and app are assigned in onStartCommand before the first refreshTrip, which
     * sends uid, app and os with every trip request.
     */
    lateinit var os: String
    lateinit var pInfo: PackageInfo
    lateinit var uid: String
    lateinit var app: String
    var isNetworkProvider: Boolean? = null
    var locationManager: LocationManager? = null
    var countDownTimer: CountDownTimer? = null
    /**
     * Holds the latest enqueued request so that the finish action can cancel it.
     */
    var tripCall: Call<Trip>? = null
    /**
     * The ongoing notification's builder, kept so that the timer and the provider callbacks can
     * rebuild the same notification; both dereference it with !!.
     */
    var mBuilder: NotificationCompat.Builder? = null
    /**
     * A single RemoteViews serves as both the collapsed and the expanded view, and it is changed
     * in place on every refresh.
     */
    var notificationLayout: RemoteViews? = null
    var isLocationPermission = false

    lateinit var sharedPreferences: SharedPreferences

    private val departuresViewModel = DeparturesViewModel()
    /**
     * Coordinates come from the intent extras and default to 0.0 when missing.
     */
    var mTargetLocation: Location = Location("TARGET_STOP")
    /**
     * Stays at 0,0 until the first trip response that contains the target stop; onLocationChanged
     * measures against it.
     */
    var mLastButOneLocation: Location = Location("LAST_BUT_ONE_STOP")

    /**
     * Radius in metres, compared with Location.distanceTo results in onLocationChanged.
     */
    var DISTANCE_TO_STOP = 50
    /**
     * Once set, it stays true until a repeated start resets it, and it keeps the next-stop row
     * hidden.
     */
    var approachingStop = false
    /**
     * Each alert sender moves this state, and each sender is allowed only in certain states, so
     * each alert fires at most once per state.
     */
    var notifyOnStopState = NotifyOnStopState.CREATED
    private var isServiceRunning = false


    /**
     * Each start either handles the finish action or sets up the trip. Setting up means reading
     * the identifiers, building the ongoing notification, creating the timer, registering for
     * location if permitted, firing the first refresh and entering the foreground.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        // On a repeated start, the pending refresh is cancelled and the stop state, approachingStop
        // and the preceding stop's position are reset, so the new trip starts from CREATED and its
        // first refresh is not raced by the old timer.
        if(isServiceRunning) {
            countDownTimer?.cancel()
            approachingStop = false
            notifyOnStopState = NotifyOnStopState.CREATED
            mLastButOneLocation = Location("LAST_BUT_ONE_STOP")
        }
        isServiceRunning = true
        // On the finish action: stop following the trip (location updates, the request in flight
        // and the timer), clear the stored trip, drop the foreground notification, and broadcast
        // DELETE_TRAVEL so a listening screen can remove the trip.
        if (intent.action == ACTION_STOP_SELF) {
            stopLocationUpdates()
            countDownTimer = null
            tripCall?.cancel()
            clearTravelNotificationTarget(getApplicationContext())
            stopSelf()
            stopForeground(true)
            stopService(Intent(this, TravelAssistantForegroundService::class.java))
            sendMessageToTripActivity()
            return START_STICKY

        }
        // The file name and the "flutter." key prefix follow the storage layout of Flutter's
        // shared_preferences plugin, so this reads a value stored by Flutter code; getString
        // returns "" when the key is absent.
        sharedPreferences = getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        uid = sharedPreferences.getString("flutter.UID", "")!!
        pInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        // For example, package "a.b", version name "1.2" and version code 12 give "a.b:1.2:12".
        app = "${pInfo.packageName}:${pInfo.versionName}:${pInfo.versionCode}"
        // On SDK 29 this gives "Android:29:widget".
        os = "Android:${Build.VERSION.SDK_INT}:widget"
        setServiceIntentValues(intent)

        val pendingIntent = getActivityPendingIntent()
        val stopServiceIntent = Intent(this, TravelAssistantForegroundService::class.java)
        stopServiceIntent.action = ACTION_STOP_SELF
        // Request code 0 with FLAG_UPDATE_CURRENT; createNoLocationDataNotification builds an
        // equal intent, so both finish buttons resolve to the same PendingIntent.
        val pendingStopButton = PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        // A fresh layout is made on each start, so views hidden for a previous trip become visible
        // again.
        notificationLayout = RemoteViews(packageName, R.layout.notification_assistant)
        val mBuilder =
            NotificationCompat.Builder(this, NotificationChannelManage.ASSISTANT_TAG())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setCustomContentView(notificationLayout)
                .setCustomBigContentView(notificationLayout)
                .addAction(
                    R.drawable.close,
                    getString(R.string.finish),
                    pendingStopButton
                )
        // The local builder is stored in the field so that the timer callback and the provider
        // callbacks can reach it.
        this.mBuilder = mBuilder


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_bus)
        }else {
            mBuilder.setSmallIcon(R.drawable.ic_urbaninfo_mainmenu)
        }

        // One-shot timer: onTick is empty and a single refresh runs after 5000 ms. refreshTrip
        // restarts it after each trip response and after a failed call, so polling continues
        // every 5 s.
        countDownTimer = object : CountDownTimer(5000, 5000) {
            override fun onTick(p0: Long) {
            }
            override fun onFinish() {
                // Uses the field rather than the local builder, because the field is what a later
                // start replaces.
                refreshTrip(this@TravelAssistantForegroundService.mBuilder!!)
            }
        }
        // Only fine location is checked. Without it, no listener is registered and the provider
        // flags stay null, which createAssistantNotification handles through isLocationPermission.
        if(ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isLocationPermission = true
            setLocationManagerAndProviders()
        } else {
            isLocationPermission = false
        }
        // The request is asynchronous, and Retrofit on Android delivers callbacks on the main
        // thread, so startForeground below runs before any response is handled.
        refreshTrip(mBuilder)

        // The channels are created here, before startForeground posts the first notification on
        // the assistant channel.
        NotificationChannelManage.createAssistantNotificationChannel(applicationContext)
        NotificationChannelManage.createDestinationStopNotificationChannel(applicationContext)
        // The first notification shows only the target stop name; the first trip response fills in
        // the other texts.
        startForeground(NotificationChannelManage.ASSISTANT_NOTIFICATION_ID(),
                createAssistantNotification(mBuilder, notificationLayout!!, "", "", targetStopName, ""))


        // Redelivering the trip's intent after the process is killed restarts the service with its
        // extras, never with a null intent.
        return START_REDELIVER_INTENT
    }

    /**
     * A missing extra gives -1 for the ids, 0.0 for the coordinates and null for the strings.
     * tripId is therefore never null, even when the extra is absent.
     */
    private fun setServiceIntentValues(intent: Intent) {
        tripId = intent.getIntExtra("TRIP_ID", -1)
        targetStopName = intent.getStringExtra("TARGET_STOP_NAME")
        mTargetLocation.latitude = intent.getDoubleExtra("TARGET_STOP_LAT", 0.0)
        mTargetLocation.longitude = intent.getDoubleExtra("TARGET_STOP_LON", 0.0)
        targetStopFullcode = intent.getStringExtra("TARGET_STOP_FULLCODE")
        targetStopId = intent.getIntExtra("TARGET_STOP_ID", -1)
        startStopId = intent.getIntExtra("START_STOP_ID", -1)
        startStopFullcode = intent.getStringExtra("START_STOP_FULLCODE")
        operatorId = intent.getIntExtra("OPERATOR_ID", -1)
        operatorName = intent.getStringExtra("OPERATOR_NAME")
    }

    /**
     * Order matters: setLocationProviders dereferences the locationManager that setLocationManager
     * assigns.
     */
    private fun setLocationManagerAndProviders() {
        setLocationManager()
        setLocationProviders()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    /**
     * Any earlier registrations of the listener are removed first, and then both providers feed
     * the same listener with a minimum of 1500 ms and 5 m between updates.
     */
    private fun setLocationManager() {
        locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        stopLocationUpdates()
        locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
            1500, 5f, locationListener)
        locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER,
            1500, 5f, locationListener)
    }
    /**
     * Reads a snapshot of which providers are enabled; onProviderEnabled and onProviderDisabled
     * keep it current afterwards.
     */
    private fun setLocationProviders() {
        isGpsProvider = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        isNetworkProvider = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Cancels any pending tick, so that a refresh triggered by an alert or a provider change does
     * not run alongside the timer's refresh. Unless the trip is COMPLETED, it fetches the trip,
     * updates the alerts and the ongoing notification, and restarts the timer. If the trip is
     * COMPLETED, it posts the end notification and stops.
     */
    fun refreshTrip(mBuilder: NotificationCompat.Builder) {
        countDownTimer?.cancel()
        if (notifyOnStopState != NotifyOnStopState.COMPLETED) {
            // These are recreated on every refresh and captured by the callback, so each response
            // is matched from scratch.
            var currentStop: TripElement? = null
            var targetStop: TripElement? = null
            var lastButOneStop: TripElement? = null
            var startStop: TripElement? = null
            // tripId is -1 if the intent had no TRIP_ID; operatorName throws here if OPERATOR_NAME
            // was missing.
            val call = departuresViewModel.getTrip(operatorName!!, tripId!!, uid, app, os)
            tripCall = call
            call.enqueue(object : Callback<Trip> {
                override fun onResponse(call: Call<Trip>, response: Response<Trip>) {
                    // If the body is null, neither branch below runs and the timer is not
                    // restarted from this callback.
                    val trip: Trip? = response.body()
                    if (trip != null) {
                        if (trip.isReal) {
                            // currentStop becomes the first element with status 1. If no element
                            // has status 1, it stays null, and the !! in the notification block
                            // below throws into that block's catch, so the update is skipped.
                            trip.getStopElements().forEach { stop ->
                                if (currentStop == null) {
                                    if (stop.status == 1) {
                                        currentStop = stop
                                    }
                                }
                            }
                            // i is the index of the element being visited, which the target branch
                            // uses to find the element before it.
                            var i = 0
                            trip.getStopElements().forEach { stop ->
                                if(startStop == null) {
                                    // The start stop is matched by its full code and the target by
                                    // its numeric id; each takes only the first match.
                                    if (stop.stopFullcode == startStopFullcode) {
                                        startStop = stop
                                        // For example, status 0 or minutes 0 while the state is
                                        // CREATED posts the get-in alert, which itself moves the
                                        // state to STARTED.
                                        if(startStop?.status == 0 || startStop?.minutes == 0) { // to na starcie
                                            if (notifyOnStopState == NotifyOnStopState.CREATED) {
                                                sendGetInNowNotification(
                                                    getActivityPendingIntent(),
                                                    "${startStop?.stopName} ${startStop?.stopCode}",
                                                    trip.line!!,
                                                    trip.vehicleInfo?.type!!
                                                )
                                            }
                                        }
                                        // Any status other than 1 moves CREATED to STARTED, which
                                        // also enables the next-stop alert from this path.
                                        if(startStop?.status != 1) { // W trakcie podróży
                                            if (notifyOnStopState == NotifyOnStopState.CREATED) {
                                                notifyOnStopState = NotifyOnStopState.STARTED
                                            }
                                        }
                                    }
                                }
                                if (targetStop == null) {
                                    if (stop.stop == targetStopId) {
                                        targetStop = stop
                                        // When the target is the first element there is no
                                        // preceding stop, so this path sends no get-off alerts and
                                        // leaves mLastButOneLocation unset.
                                        if (i > 0) {
                                            lastButOneStop = trip.getStopElements()[i - 1]
                                            // Longitude 0.0 marks "not yet set", so the preceding
                                            // stop's position is copied only on the first matching
                                            // response.
                                            if (mLastButOneLocation.longitude == 0.0) {
                                                mLastButOneLocation.latitude = lastButOneStop!!.stopPosition["lat"]!!
                                                mLastButOneLocation.longitude = lastButOneStop!!.stopPosition["lon"]!!
                                            }
                                            val pendingIntent =
                                                getActivityPendingIntent()
                                            // Get off now takes priority. A target status other
                                            // than 1 posts it and sets COMPLETED. Otherwise, a
                                            // preceding stop with status 0 while the state is
                                            // STARTED posts the next-stop alert and sets
                                            // APPROACHED, so that alert fires only once.
                                            if (targetStop!!.status != 1 && trip.isReal && notifyOnStopState != NotifyOnStopState.COMPLETED) {
                                                sendGetOffNowNotification(pendingIntent)
                                            } else if (lastButOneStop!!.status == 0 && trip.isReal && notifyOnStopState == NotifyOnStopState.STARTED) {
                                                sendGetOffOnNextStopNotification(pendingIntent)
                                            }
                                        }
                                    }
                                }

                                // Incremented for every element, so getStopElements()[i - 1] is
                                // always the element visited just before.
                                i++
                            }

                            try {
                                // createAssistantNotification may also latch approachingStop when
                                // the current and target texts are equal.
                                val notification: Notification = createAssistantNotification(
                                    mBuilder,
                                    notificationLayout!!,
                                    "${currentStop?.stopName} ${currentStop?.stopCode}",
                                    getDepartureMinutesString(applicationContext, currentStop!!.status!!, currentStop!!.minutes!!),
                                    "${targetStop?.stopName} ${targetStop?.stopCode}",
                                    getTargetMinutesString(applicationContext, targetStop!!.status!!, targetStop!!.minutes!!))

                                val notificationManager = applicationContext.getSystemService(
                                    Context.NOTIFICATION_SERVICE
                                ) as NotificationManager

                                // Uses the same id as startForeground, so this replaces the
                                // ongoing notification in place.
                                notificationManager.notify(
                                    NotificationChannelManage.ASSISTANT_NOTIFICATION_ID(),
                                    notification
                                )
                            } catch (e: java.lang.Exception) {
                            }
                            // Schedules the next refresh in 5 s.
                            countDownTimer?.start()
                        } else {
                            // The timer is restarted inside displayNoLocationDataNotification, so
                            // polling continues here too.
                            displayNoLocationDataNotification()
                        }
                    }
                }

                override fun onFailure(call: Call<Trip>, t: Throwable) {
                    // A failed or cancelled request is retried after the same 5 s delay.
                    countDownTimer?.start()
                }
            })

        } else if(notifyOnStopState == NotifyOnStopState.COMPLETED){
            try {
                // createEndOfTravelNotification also sets the state to DONE. Its separate id keeps
                // it from replacing the ongoing notification.
                val notification = createEndOfTravelNotification()
                val notificationManager = applicationContext.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager

                notificationManager.notify(
                    NotificationChannelManage.ASSISTANT_END_NOTIFICATION_ID(),
                    notification
                )
                // The stored trip keys are removed before stopping, and the DELETE_TRAVEL
                // broadcast then tells listeners that the trip has ended.
                clearTravelNotificationTarget(getApplicationContext())
                stopSelf()
                sendMessageToTripActivity()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Replaces the ongoing notification through the same id. The next real trip response rebuilds
     * it from mBuilder, so the normal layout comes back.
     */
    fun displayNoLocationDataNotification(){

        try {
            val notification: Notification = createNoLocationDataNotification()
            val notificationManager = applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager

            notificationManager.notify(
                NotificationChannelManage.ASSISTANT_NOTIFICATION_ID(),
                notification
            )
        } catch (e: java.lang.Exception){

        }
        countDownTimer?.start()
    }

    /**
     * Fills the four stop texts and picks one of three location status texts. It hides the
     * next-stop row once the next stop reaches the target, then builds from the shared builder,
     * which already holds this layout.
     */
    private fun createAssistantNotification(mBuilder: NotificationCompat.Builder,
                                    notificationLayout : RemoteViews, nextStop: String, nextStopTime: String,
                                    targetStop: String?, targetStopTime: String): Notification {
            notificationLayout.setTextViewText(R.id.textViewNextStop, nextStop)
            notificationLayout.setTextViewText(R.id.textViewStopTarget, targetStop)
            notificationLayout.setTextViewText(R.id.textViewNextStopStatus, nextStopTime)
            notificationLayout.setTextViewText(R.id.textViewTargetTime, targetStopTime)

            if (!isLocationPermission) {
                notificationLayout.setTextViewText(
                    R.id.textViewLocation,
                    getString(R.string.location_permission_not_granted)
                )
            } else {
                // When permission is granted, setLocationProviders has already set both flags
                // before the first call.
                if (!isGpsProvider!! && !isNetworkProvider!!) {
                    notificationLayout.setTextViewText(
                        R.id.textViewLocation,
                        getString(R.string.location_disabled)
                    )
                } else {
                    notificationLayout.setTextViewText(
                        R.id.textViewLocation,
                        getString(R.string.location_enabled)
                    )
                }
            }
            // For example, "Centrum 01" as both texts hides the row. approachingStop then keeps it
            // hidden on later refreshes, even if the texts differ again.
            if (nextStop == targetStop || approachingStop) {
                notificationLayout.setViewVisibility(R.id.textViewNextStop, View.GONE)
                notificationLayout.setViewVisibility(R.id.textViewNextStopStatus, View.GONE)
                notificationLayout.setViewVisibility(R.id.imageViewNextStop, View.GONE)
                approachingStop = true
            }

        return mBuilder.build()
    }

    /**
     * Uses its own layout and builder and leaves the stored mBuilder untouched, so the next normal
     * refresh can restore the usual view.
     */
    private fun createNoLocationDataNotification(): Notification {
        val remoteView = RemoteViews(packageName, R.layout.notification_assistant_no_data)
        val pendingIntent =
            getActivityPendingIntent()

        val stopServiceIntent = Intent(this, TravelAssistantForegroundService::class.java)
        stopServiceIntent.action = ACTION_STOP_SELF
        val pendingStopButton = PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        val mBuilder =
            NotificationCompat.Builder(this, NotificationChannelManage.ASSISTANT_TAG())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle( NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteView)
                .setCustomBigContentView(remoteView)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .addAction(
                    R.drawable.close,
                    getString(R.string.finish),
                    pendingStopButton
                )
                .setAutoCancel(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_bus)
        }else {
            mBuilder.setSmallIcon(R.drawable.ic_urbaninfo_mainmenu)
        }

        return mBuilder.build()
    }

    private fun createEndOfTravelNotification(): Notification {
        // Setting DONE here moves the state on from COMPLETED as a side effect of building the
        // notification.
        notifyOnStopState = NotifyOnStopState.DONE
        val largeIcon = BitmapFactory.decodeResource(applicationContext.resources, R.drawable.img_sip_notyfication_neutral)
        val text = getString(R.string.get_of_at_the_nearest_stop)
        val intentGetOff = Intent(this, MainActivity::class.java)
        intentGetOff.putExtra("TRIP_ID", tripId)
        intentGetOff.putExtra("OPERATOR_ID", operatorId)
        intentGetOff.putExtra("STOP_FULLCODE", startStopFullcode)
        // This intent equals the one in getActivityPendingIntent, and both use request code 0, so
        // FLAG_UPDATE_CURRENT refreshes the extras of one shared PendingIntent.
        val pIntentGetOff = PendingIntent.getActivity(this, 0, intentGetOff, PendingIntent.FLAG_UPDATE_CURRENT)
        val mBuilder =
            NotificationCompat.Builder(this, NotificationChannelManage.ASSISTANT_TAG())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle( NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(getString(R.string.end_of_travel))
                .setContentText(text)
                .setLargeIcon(largeIcon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pIntentGetOff)
                .setAutoCancel(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_bus)
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_urbaninfo_mainmenu)
        }
        return mBuilder.build()
    }

    /**
     * Every tap target in the service comes from here. Intent equality ignores extras, so each
     * call updates the extras of one PendingIntent to the current trip values.
     */
    private fun getActivityPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("TRIP_ID", tripId)
        intent.putExtra("OPERATOR_ID", operatorId)
        intent.putExtra("STOP_FULLCODE", startStopFullcode)
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Does nothing when location was never set up, for example without permission.
     */
    private fun stopLocationUpdates() {
        if (locationManager != null) {
            locationManager!!.removeUpdates(locationListener)
        }
    }

    /**
     * The broadcast is local, so only receivers registered in this process get DELETE_TRAVEL.
     */
    private fun sendMessageToTripActivity() {
        val intent = Intent(DELETE_TRAVEL)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * One listener instance is shared by both providers, so stopLocationUpdates removes both
     * registrations with one call.
     */
    private val locationListener = object : LocationListener {

        // For example, a fix 30 m from the target posts get off now unless the trip is COMPLETED.
        // A fix 40 m from the preceding stop and 300 m from the target posts the next-stop alert,
        // but only while the state is still CREATED.
        override fun onLocationChanged(location: Location) {
            // distanceTo returns metres. Until the trip data fills mLastButOneLocation, it sits at
            // 0,0, so distanceToLastButOne is normally far above the threshold.
            val distanceToTarget: Float = mTargetLocation.distanceTo(location)
            val distanceToLastButOne: Float = mLastButOneLocation.distanceTo(location)
            val intent =
                getActivityPendingIntent()
            if (distanceToTarget < DISTANCE_TO_STOP) {
                if (notifyOnStopState != NotifyOnStopState.COMPLETED)
                    sendGetOffNowNotification(intent)
            } else if (distanceToLastButOne < DISTANCE_TO_STOP) {
                if (notifyOnStopState == NotifyOnStopState.CREATED) {
                    sendGetOffOnNextStopNotification(intent)
                }
            }
        }


        // Refreshes right away, so that the location status line changes without waiting for the
        // next tick.
        override fun onProviderEnabled(provider: String) {
            if (provider == LocationManager.GPS_PROVIDER) {
                isGpsProvider = true
            } else if (provider == LocationManager.NETWORK_PROVIDER) {
                isNetworkProvider = true
            }
            countDownTimer?.cancel()
            refreshTrip(mBuilder!!)
        }

        override fun onProviderDisabled(provider: String) {
            if (provider == LocationManager.GPS_PROVIDER) {
                isGpsProvider = false
            } else if (provider == LocationManager.NETWORK_PROVIDER) {
                isNetworkProvider = false
            }
            countDownTimer?.cancel()
            refreshTrip(mBuilder!!)
        }

        // Left empty; only the distance checks and the provider flags matter here.
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    /**
     * The get-in, next-stop and get-off alerts share NOTIFICATION_ID, so each one replaces the one
     * before. APPROACHED blocks further next-stop alerts from both paths, because polling needs
     * STARTED and location needs CREATED.
     */
    private fun sendGetOffOnNextStopNotification(pendingIntent: PendingIntent) {
        val mBuilder =
            NotificationCompat.Builder(this, NotificationChannelManage.DESTINATION_STOP_TAG())
                .setContentTitle(targetStopName!!)
                .setContentText(getString(R.string.get_off_at_the_next_stop))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_bus)
        }else {
            mBuilder.setSmallIcon(R.drawable.ic_urbaninfo_mainmenu)
        }

        notifyOnStopState = NotifyOnStopState.APPROACHED
        NotificationManagerCompat.from(this)
                .notify(NotificationChannelManage.NOTIFICATION_ID(), mBuilder.build())
    }

    /**
     * Sets COMPLETED and removes location updates. The restarted timer then makes the next refresh
     * take the COMPLETED branch, which ends the trip about 5 s later.
     */
    private  fun sendGetOffNowNotification(pendingIntent: PendingIntent) {
        countDownTimer?.cancel()
        val mBuilder =
            NotificationCompat.Builder(
                this,
                NotificationChannelManage.DESTINATION_STOP_TAG()
            )
                .setContentTitle(targetStopName!!)
                .setContentText(getString(R.string.get_off_now))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_bus)
        }else {
            mBuilder.setSmallIcon(R.drawable.ic_urbaninfo_mainmenu)
        }
        notifyOnStopState = NotifyOnStopState.COMPLETED
        NotificationManagerCompat.from(this)
                .notify(NotificationChannelManage.NOTIFICATION_ID(), mBuilder.build())
        stopLocationUpdates()
        countDownTimer?.start()
    }

    /**
     * Location updates are removed here as well, so after the get-in alert only polling drives the
     * later alerts.
     */
    private fun sendGetInNowNotification(pendingIntent: PendingIntent, mStopName: String, lineName: String, vehicleType: String) {
        countDownTimer?.cancel()
        val mBuilder =
            NotificationCompat.Builder(
                this,
                NotificationChannelManage.DESTINATION_STOP_TAG()
            )
                .setContentTitle(mStopName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

        // The type code selects a string: "K" for train, "M" for tube, "T" for tram, and anything
        // else for bus; each string is filled with the line name.
        when(vehicleType) {
            "K" -> mBuilder.setContentText(getString(R.string.train_on_the_stop, lineName))
            "M" -> mBuilder.setContentText(getString(R.string.tube_on_the_stop, lineName))
            "T" -> mBuilder.setContentText(getString(R.string.tram_on_the_stop, lineName))
            else -> mBuilder.setContentText(getString(R.string.bus_on_the_stop, lineName))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_bus)
        }else {
            mBuilder.setSmallIcon(R.drawable.ic_urbaninfo_mainmenu)
        }
        // Moves CREATED to STARTED, and leaves later states unchanged.
        if(notifyOnStopState == NotifyOnStopState.CREATED) {
            notifyOnStopState = NotifyOnStopState.STARTED
        }
        NotificationManagerCompat.from(this)
            .notify(NotificationChannelManage.NOTIFICATION_ID(), mBuilder.build())
        stopLocationUpdates()
        countDownTimer?.start()
    }

    /**
     * Removes the four trip keys from the same Flutter preferences file; the UID key is kept.
     */
    private fun clearTravelNotificationTarget(context: Context){
        Log.i("Time4BUS", "remove flutter shared")
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.remove("flutter.TRIP_ID")
        editor.remove("flutter.START_STOP_FULLCODE")
        editor.remove("flutter.TARGET_STOP_FULLCODE")
        editor.remove("flutter.OPERATOR_ID")
        editor.apply()
    }

    /**
     * DELETE_TRAVEL is the local broadcast action for an ended trip, and ACTION_STOP_SELF is the
     * intent action of the finish button.
     */
    companion object {
        const val DELETE_TRAVEL = "DELETE_TRAVEL"
        const val ACTION_STOP_SELF = "ACTION_STOP_SELF"
    }
}
