/*
 * Reads bus stop data for the widget from a local SQLite database and hands it to observers as
 * LiveData. Both queries are limited to the operator row whose current_selected flag is 1. The
 * stop search turns each matching row and its JSON list of changes into Stop and Change objects.
 * Each query runs on the calling thread, and its result is published with postValue, so observers
 * receive it asynchronously.
 */
package com.evvotix.time4bus.widget.db

import android.app.Application
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import org.json.JSONArray

class StopViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper: AppDbHelper = AppDbHelper(application)
    /**
     * Opened once when the ViewModel is created and shared by both query methods.
     */
    private val db: SQLiteDatabase = dbHelper.readableDatabase

    /**
     * Each call builds a new LiveData, so an observer of an earlier instance does not see later
     * lookups.
     */
    fun getSelectedOperatorName(): LiveData<String> {
        val selectedOperator = MutableLiveData<String>()

        // The operator name is read from the schedule column of the row flagged current_selected =
        // 1. With no such row, no value is posted.
        val cursor = db.rawQuery("SELECT * FROM operators WHERE current_selected = 1", null)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                selectedOperator.postValue(cursor.getString(cursor.getColumnIndex("schedule")))
            }

            cursor.close()
        }

        return selectedOperator
    }

    /**
     * The input is passed through NormalizeStop.normalize and wrapped in % wildcards, so it
     * matches anywhere inside normalized_name. Results are sorted by normalized_name and capped at
     * 100 rows. With no selected operator, the subquery yields NULL and operator_id = NULL matches
     * no row, so an empty list is posted.
     */
    fun getStopsByQuery(query: String): LiveData<List<Stop>> {
        val stops = MutableLiveData<List<Stop>>()
        val stopsList = ArrayList<Stop>()

        val cursor =
            db.rawQuery(
                "SELECT stops.id, " +
                        "stops.operator_id, " +
                        "stops.fullcode, " +
                        "stops.group_id, " +
                        "stops.name, " +
                        "stops.normalized_name, " +
                        "stops.code, " +
                        "stops.direction, " +
                        "stops.latitude, " +
                        "stops.longitude, " +
                        "stops.azimuth, " +
                        "stops.vehicle_types, " +
                        "stops.street, " +
                        "stops.changes, " +
                        "stops.timestamp " +
                        "FROM stops " +
                        "WHERE normalized_name LIKE ? " +
                        "AND operator_id = (SELECT operators.id " +
                        "FROM operators WHERE current_selected = 1) " +
                        "ORDER BY normalized_name " +
                        "LIMIT 100",
                arrayOf("%" + NormalizeStop.normalize(query) + "%")
            )

        if (cursor != null) {
            cursor.moveToFirst()

            // For an empty result, isAfterLast is already true after moveToFirst, so the loop body
            // is skipped and the empty list is posted.
            while (!cursor.isAfterLast) {
                val changes: MutableList<Change> = ArrayList()
                val changesJsonArray = cursor.getString(cursor.getColumnIndex("changes"))

                // A NULL or empty changes column gives an empty change list. Each array element
                // must have string ln and ltn fields and an int st field, otherwise the
                // JSONException from org.json propagates out of this method.
                if (changesJsonArray != null && changesJsonArray != "") {
                    val jsonArray = JSONArray(changesJsonArray)
                    val arrayLength = jsonArray.length()

                    for (i in 0 until arrayLength) {
                        changes.add(
                            Change(
                                jsonArray.getJSONObject(i).getString("ln"),
                                jsonArray.getJSONObject(i).getString("ltn"),
                                jsonArray.getJSONObject(i).getInt("st")
                            )
                        )
                    }
                }

                // group_id, latitude, longitude and azimuth are checked with isNull so that SQL
                // NULL becomes Kotlin null rather than a 0 read by getInt or getDouble.
                stopsList.add(
                    Stop(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("operator_id")),
                        cursor.getString(cursor.getColumnIndex("fullcode")),
                        cursor.getColumnIndex("group_id").let { if (cursor.isNull(it)) null else cursor.getInt(it) },
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("normalized_name")),
                        cursor.getString(cursor.getColumnIndex("code")),
                        cursor.getString(cursor.getColumnIndex("direction")),
                        cursor.getColumnIndex("latitude").let { if (cursor.isNull(it)) null else cursor.getDouble(it) },
                        cursor.getColumnIndex("longitude").let { if (cursor.isNull(it)) null else cursor.getDouble(it) },
                        cursor.getColumnIndex("azimuth").let { if (cursor.isNull(it)) null else cursor.getDouble(it) },
                        cursor.getString(cursor.getColumnIndex("vehicle_types")),
                        cursor.getString(cursor.getColumnIndex("street")),
                        changes.toList(),
                        cursor.getString(cursor.getColumnIndex("timestamp"))
                    )
                )

                cursor.moveToNext()
            }

            cursor.close()

            // The list is posted only after the cursor is closed, so observers never see a partly
            // filled list.
            stops.postValue(stopsList)
        } else {
            stops.postValue(stopsList)
        }

        return stops
    }

}
