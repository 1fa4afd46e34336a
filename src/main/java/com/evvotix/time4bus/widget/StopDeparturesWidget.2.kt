package com.evvotix.time4bus.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.evvotix.time4bus.MainActivity
import com.evvotix.time4bus.R
import com.evvotix.time4bus.departures.StopDepartureService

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
    var views = RemoteViews(context.packageName, R.layout.stop_departures_widget)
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
        intentLaunchLine.putExtra("TRIP_ID", "")
        intentLaunchLine.putExtra("OPERATOR_ID", operator)
        intentLaunchLine.putExtra("STOP_FULLCODE", stopFullcode)
        data = Uri.parse(intentLaunchLine.toUri(Intent.URI_INTENT_SCHEME))
    }
    val pendingIntentLaunchMainActivity = PendingIntent.getActivity(context, 0, intentLaunchLine, PendingIntent.FLAG_UPDATE_CURRENT)
    views.setOnClickPendingIntent(R.id.stopName, pendingIntentLaunchMainActivity)

    val pendingIntentLaunchLine = PendingIntent.getActivity(context, 0, intentLaunchMainActivity, PendingIntent.FLAG_UPDATE_CURRENT)
    views.setOnClickPendingIntent(R.id.header, pendingIntentLaunchLine)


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
