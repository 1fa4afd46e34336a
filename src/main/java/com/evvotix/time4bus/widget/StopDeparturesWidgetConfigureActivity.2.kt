package com.evvotix.time4bus.widget

import android.content.Context

private const val PREFS_NAME = "com.evvotix.time4bus.widget.StopDeparturesWidget"
private const val PREF_PREFIX_KEY_OPERATOR = "appwidget_operator_"
private const val PREF_PREFIX_KEY_FULLCODE = "appwidget_fullcode_"
private const val PREF_PREFIX_KEY_STOP_NAME = "appwidget_stop_name_"
private const val PREF_PREFIX_KEY_STOP_DIRECTION = "appwidget_stop_direction_"
private const val PREF_PREFIX_KEY_STOP_LINES = "appwidget_stop_lines_"

/**
 * All five values are keyed by widget id, so each placed widget keeps its own stop. They are
 * written in one editor and applied asynchronously. A null direction removes that key rather than
 * storing a value.
 */
fun saveStopPref(context: Context, appWidgetId: Int, operator: String, stopFullcode: String, stopName: String, stopDirection: String?, stopFilteredLines: String) {
    val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
    prefs.putString(PREF_PREFIX_KEY_OPERATOR + appWidgetId, operator)
    prefs.putString(PREF_PREFIX_KEY_FULLCODE + appWidgetId, stopFullcode)
    prefs.putString(PREF_PREFIX_KEY_STOP_NAME + appWidgetId, stopName)
    prefs.putString(PREF_PREFIX_KEY_STOP_DIRECTION + appWidgetId, stopDirection)
    prefs.putString(PREF_PREFIX_KEY_STOP_LINES + appWidgetId, stopFilteredLines)
    prefs.apply()
}

/**
 * Each loader falls back to an empty string, so an unknown or deleted widget id yields "" rather
 * than null.
 */
fun loadOperatorPref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, 0)
        .getString(PREF_PREFIX_KEY_OPERATOR + appWidgetId, "")
}

fun loadStopFullcodePref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, 0)
        .getString(PREF_PREFIX_KEY_FULLCODE + appWidgetId, "")
}

fun loadStopNamePref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, 0)
        .getString(PREF_PREFIX_KEY_STOP_NAME + appWidgetId, "")
}

fun loadStopDirectionPref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, 0)
        .getString(PREF_PREFIX_KEY_STOP_DIRECTION + appWidgetId, "")
}

fun loadStopLinesPref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, 0)
        .getString(PREF_PREFIX_KEY_STOP_LINES + appWidgetId, "")
}

/**
 * Removes exactly the keys saveStopPref writes for this id, so the two lists must stay in step.
 */
fun deleteStopPref(context: Context, appWidgetId: Int) {
    val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
    prefs.remove(PREF_PREFIX_KEY_OPERATOR + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY_FULLCODE + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY_STOP_NAME + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY_STOP_DIRECTION + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY_STOP_LINES + appWidgetId)
    prefs.apply()
}
