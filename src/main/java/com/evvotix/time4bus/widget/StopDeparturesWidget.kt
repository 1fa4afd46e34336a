package com.evvotix.time4bus.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.evvotix.time4bus.MainActivity
import com.evvotix.time4bus.R
import com.evvotix.time4bus.departures.StopDepartureService

/**
 * Implementation of App Widget functionality.
 */
class StopDeparturesWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        // set up an alarm that will update our widget once every 60 seconds so that we can update our ListData
        val onceAMinuteIntent = Intent(context, StopDeparturesWidget::class.java)
        onceAMinuteIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        onceAMinuteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)

        // Request code 0 with FLAG_CANCEL_CURRENT means each onUpdate replaces the earlier pending
        // intent, so only the latest id set is broadcast.
        val pendingIntent = PendingIntent.getBroadcast(context, 0,
            onceAMinuteIntent, PendingIntent.FLAG_CANCEL_CURRENT
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        // set the alarm to go off in 60 seconds and every 60 seconds after that
        if (alarmManager != null) {
            // The widgets were just updated above, so the first alarm comes one interval from now;
            // an alarm due at once would reach this onUpdate again and fire back to back.
            // ELAPSED_REALTIME does not wake the device, so a due alarm waits until the device wakes.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60 * 1000L, 60 * 1000L, pendingIntent)
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    /**
     * Drops the saved stop settings of removed widgets.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            deleteStopPref(context, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every update broadcast tells all widgets of this provider to refetch, not only the ids
        // in the intent. This triggers each factory's onDataSetChanged.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, StopDeparturesWidget::class.java))
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.listItem)

            val widgetBaseView = RemoteViews(
                context.packageName,
                R.layout.stop_departures_widget
            )

            // Only when the intent names a single widget, the spinner replaces the refresh icon
            // for about a second. The sleep blocks the receiver for that time. Partial updates
            // change only the two views and keep the rest of the widget.
            if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) != -1) {
                widgetBaseView.setViewVisibility(R.id.progressBar, View.VISIBLE)
                widgetBaseView.setViewVisibility(R.id.refreshImageView, View.INVISIBLE)
                appWidgetManager.partiallyUpdateAppWidget(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), widgetBaseView)

                try {
                    Thread.sleep(1000)
                    widgetBaseView.setViewVisibility(R.id.progressBar, View.INVISIBLE)
                    widgetBaseView.setViewVisibility(R.id.refreshImageView, View.VISIBLE)
                    appWidgetManager.partiallyUpdateAppWidget(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), widgetBaseView)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        // The base class routes update broadcasts to onUpdate, which reschedules the alarm.
        super.onReceive(context, intent)
    }
}

fun updateAppWidget(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
) {
    val operator = loadOperatorPref(context, appWidgetId)
    val stopFullcode = loadStopFullcodePref(context, appWidgetId)
    val stopName = loadStopNamePref(context, appWidgetId)
    val stopDirection = loadStopDirectionPref(context, appWidgetId)
    val stopLines = loadStopLinesPref(context, appWidgetId)
    // Construct the RemoteViews object
    val views = RemoteViews(context.packageName, R.layout.stop_departures_widget)
    views.setTextViewText(R.id.stopName, stopName)

    // A blank line filter hides the row entirely so it takes no space in the layout.
    if (stopLines != null && stopLines != "") {
        views.setViewVisibility(R.id.lines, View.VISIBLE);
    } else {
        views.setViewVisibility(R.id.lines, View.GONE);
    }
    views.setTextViewText(R.id.lines, stopLines)
    views.setTextViewText(R.id.directionName, stopDirection)

    // Create an Intent that refreshes this widget
    val intentRefresh = Intent(context, StopDeparturesWidget::class.java)
    intentRefresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intentRefresh.putExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,

        appWidgetId
    );
    // The widget id as request code keeps each widget's refresh PendingIntent separate. A shared
    // code with FLAG_UPDATE_CURRENT would overwrite another widget's id extra.
    val refreshPendingIntent =
        PendingIntent.getBroadcast(context, appWidgetId, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT)
    views.setOnClickPendingIntent(R.id.refreshImageView, refreshPendingIntent)

    // Create Intents that open MainActivity for the stop
    val intentLaunchLine = Intent(context, MainActivity::class.java).apply {
        putExtra("TRIP_ID", "")
        putExtra("OPERATOR_ID", operator)
        putExtra("STOP_FULLCODE", stopFullcode)
        // Intent equality ignores extras but compares data. Putting the intent's own URI form in
        // data keeps intents for different stops from matching one cached PendingIntent.
        data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
    }
    val intentLaunchMainActivity = Intent(context, MainActivity::class.java).apply {
        putExtra("TRIP_ID", "")
        putExtra("OPERATOR_ID", operator)
        putExtra("STOP_FULLCODE", stopFullcode)
        data = Uri.parse(intentLaunchLine.toUri(Intent.URI_INTENT_SCHEME))
    }
    val pendingIntentLaunchLine = PendingIntent.getActivity(context, 0, intentLaunchLine, PendingIntent.FLAG_UPDATE_CURRENT)
    views.setOnClickPendingIntent(R.id.stopName, pendingIntentLaunchLine)

    val pendingIntentLaunchMainActivity = PendingIntent.getActivity(context, 0, intentLaunchMainActivity, PendingIntent.FLAG_UPDATE_CURRENT)
    views.setOnClickPendingIntent(R.id.header, pendingIntentLaunchMainActivity)


    val intent = Intent(context, StopDepartureService::class.java)
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    // This gives the service intent data unique to the widget id, so each widget gets its own list
    // adapter instead of sharing one.
    intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    views.setRemoteAdapter(R.id.listItem, intent)
    val launchLineIntent = Intent(context, MainActivity::class.java)
    val pendingLaunchLineIntent = PendingIntent.getActivity(context, 0, launchLineIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    // List rows click through this template, which carries no extras; each row must supply them
    // with a fill-in intent.
    views.setPendingIntentTemplate(R.id.listItem, pendingLaunchLineIntent)

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
