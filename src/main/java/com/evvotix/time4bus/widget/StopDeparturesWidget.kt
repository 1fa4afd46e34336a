package com.evvotix.time4bus.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.evvotix.time4bus.R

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

        // set the alarm to go off now and every 60 seconds after that
        if (alarmManager != null) {
            // Fires at once, then every 60000 ms. ELAPSED_REALTIME does not wake the device, so a
            // due alarm waits until the device wakes.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60 * 1000L, pendingIntent)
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
            // for about a second. The sleep blocks the receiver for that time.
            if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) != -1) {
                widgetBaseView.setViewVisibility(R.id.progressBar, View.VISIBLE)
                widgetBaseView.setViewVisibility(R.id.refreshImageView, View.INVISIBLE)
                appWidgetManager.updateAppWidget(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), widgetBaseView)

                try {
                    Thread.sleep(1000)
                    widgetBaseView.setViewVisibility(R.id.progressBar, View.INVISIBLE)
                    widgetBaseView.setViewVisibility(R.id.refreshImageView, View.VISIBLE)
                    appWidgetManager.updateAppWidget(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), widgetBaseView)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
        // The base class routes update broadcasts to onUpdate, which reschedules the alarm.
        super.onReceive(context, intent)
    }
}
