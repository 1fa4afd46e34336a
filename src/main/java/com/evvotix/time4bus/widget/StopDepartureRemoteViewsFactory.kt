/*
 * Supplies the rows for a home-screen widget's departure list. On each refresh, onDataSetChanged
 * reads the widget's stored operator, stop and lines, plus a UID from the Flutter preference
 * store, then starts a departures request. It blocks on a latch until the callback has replaced
 * the departures list, and only then do getCount and getViewAt read that list. Each row shows the
 * line, a minutes or clock-time label and a vehicle icon. Each row also carries a fill-in intent
 * with the trip, operator and stop, which merges into the list's click template.
 */
package com.evvotix.time4bus.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.evvotix.time4bus.R
import com.evvotix.time4bus.departures.DeparturesViewModel
import com.evvotix.time4bus.departures.model.Departure
import com.evvotix.time4bus.departures.model.Departures
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class StopDepartureRemoteViewsFactory(private val context: Context,
                                               intent: Intent
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Replaced as a whole only when a response with a body arrives; after a failure the previous
     * rows stay in place.
     */
    private var departures: MutableList<Departure> = ArrayList()
    /**
     * Falls back to 0 when the intent carries no widget id.
     */
    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
    private var operator: String? = null
    private val departuresViewModel = DeparturesViewModel()

    override fun onCreate() {
    }

    override fun onDataSetChanged() {
        operator = loadOperatorPref(context, appWidgetId)
        val stopFullcode = loadStopFullcodePref(context, appWidgetId)
        val stopLines = loadStopLinesPref(context, appWidgetId)

        val sharedPref = context.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )
        val uid = sharedPref.getString("flutter.UID", "")!!
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Sent with the request in the form "package:versionName:versionCode".
        val version = pInfo.packageName + ":" + pInfo.versionName + ":" + pInfo.versionCode
        val os = "Android:" + Build.VERSION.SDK_INT + ":widget"

        // The count is one because whichever callback runs releases the wait.
        val answered = CountDownLatch(1)
        departuresViewModel.getDepartures(operator!!, stopFullcode!!, stopLines, uid, version, os).enqueue(object : Callback<Departures> {
            override fun onFailure(call: Call<Departures>, t: Throwable) {
                answered.countDown()
            }

            override fun onResponse(call: Call<Departures>, response: Response<Departures>) {
                // A response without a body leaves the earlier list untouched.
                response.body()?.let { body ->
                    departures = body.departures.toMutableList()
                }
                answered.countDown()
            }
        })

        // wait for the asynchronous request to finish before the list is rebuilt, so the rows are
        // read only after the list is replaced
        try {
            answered.await()
        } catch (e: InterruptedException) {
            // On interruption the method returns while the request may still be pending, so the
            // callback can replace the list later.
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        departures.clear()
    }

    override fun getCount(): Int {
        return departures.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.stop_departures_list_item_widget)

        val departure = departures[position]
        rv.setTextViewText(R.id.line, departure.line)
        rv.setTextViewText(R.id.departureHour, getDepartureTime(departure))
        rv.setImageViewResource(R.id.vehicleImageView, getVehicleImage(
            departure.isReal,
            departure.vehicleInfo!!.type!!
        )
        )

        // These extras are merged into the PendingIntent template that updateAppWidget sets on the
        // list, so a tap opens MainActivity for this trip and stop.
        val fillInIntent = Intent()
        fillInIntent.putExtra("TRIP_ID", departure.tid)
        fillInIntent.putExtra("OPERATOR_ID", operator)
        fillInIntent.putExtra("STOP_FULLCODE", departure.stopFullcode)
        rv.setOnClickFillInIntent(R.id.listitem_overlay, fillInIntent)

        return rv
    }

    private fun getDepartureTime(departure: Departure): String {
        return getDepartureMinutesString(context, departure.minutes, departure.leaveTime)
    }

    /**
     * Online icons mark real-time departures and offline icons mark scheduled ones; an unknown
     * type code falls back to the bus icon.
     */
    private fun getVehicleImage(real: Boolean, type: String): Int {
        return if (real) {
            when (type) {
                "T" -> R.drawable.ic_trum_online
                "M" -> R.drawable.ic_metro_online
                "K" -> R.drawable.ic_train_online
                "A" -> R.drawable.ic_bus_online
                else -> R.drawable.ic_bus_online
            }
        } else {
            when (type) {
                "T" -> R.drawable.ic_trum_offline
                "M" -> R.drawable.ic_metro_offline
                "K" -> R.drawable.ic_train_offline
                "A" -> R.drawable.ic_bus_offline
                else -> R.drawable.ic_bus_offline
            }
        }
    }

    /**
     * For example, -2 shows -2, 0 shows 1, 2 shows 3, and 3 or 59 show themselves. From 60 upward
     * it shows leaveTime as HH:mm in the default time zone, read as epoch milliseconds.
     */
    private fun getDepartureMinutesString(context: Context, minutes: Int, leaveTime: Long): String {
        return if (minutes < 0) {
            context.getString(R.string.departure_minutes, minutes)
        } else if (minutes < 3) {
            context.getString(R.string.departure_minutes, minutes + 1)
        } else if (minutes < 60) {
            context.getString(R.string.departure_minutes, minutes)
        } else {
            SimpleDateFormat("HH:mm").format(Date(leaveTime))
        }
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * The row's position serves as its id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
