/*
 * Stand-in for the app's Flutter side, which is the host and not here: it writes db.sqlite (schema
 * in stubs/data/schema.sql, rows from stubs/data/timetable.json) and the FlutterSharedPreferences
 * keys, and builds the intent that starts the travel assistant, the way that side does.
 */
package com.evvotix.time4bus.stubs

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase

import com.evvotix.time4bus.sip.TravelAssistantForegroundService
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class FlutterSideStandIn(private val context: Context, private val timetable: Timetable) {
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    fun writeDatabase() {
        val file = context.getDatabasePath("db.sqlite")
        file.parentFile!!.mkdirs()
        // Any db.sqlite from an earlier run is deleted first, so the app reads only the rows
        // written here, with the schema version fixed at 6.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            javaClass.getResource("/schema.sql")!!.readText().split(";").filter { it.isNotBlank() }.forEach { db.execSQL(it) }
            timetable.operators.forEach { db.insertOrThrow("operators", null, values(it)) }
            timetable.lines.forEach { db.insertOrThrow("lines", null, values(it)) }
            timetable.stops.forEach { stop ->
                // changes names each line that calls at the stop, with its type.
                val lines = timetable.trips.filter { trip -> trip.calls.any { it.stop == stop["fullcode"].asString } }
                    .map { it.line }.distinct()
                    .map { name -> timetable.lines.first { it["name"].asString == name && it["operator_id"] == stop["operator_id"] } }
                val changes = JsonArray()
                lines.forEach { line ->
                    changes.add(JsonObject().apply { addProperty("ln", line["name"].asString); addProperty("ltn", line["type"].asString); addProperty("st", 0) })
                }
                val row = values(stop)
                row.put("changes", changes.toString())
                row.put("vehicle_types", lines.joinToString(",") { it["type"].asString })
                db.insertOrThrow("stops", null, row)
            }
            db.version = 6
        }
    }

    fun writeUid(uid: String) {
        prefs.edit().putString("flutter.UID", uid).commit()
    }

    /** Saves the trip keys and gives the intent, with the extras that the service reads. */
    fun startTrip(schedule: String, tripId: Int, startFullcode: String, targetFullcode: String): Intent {
        val operator = timetable.operators.first { it["schedule"].asString == schedule }
        val start = timetable.stops.first { it["fullcode"].asString == startFullcode }
        val target = timetable.stops.first { it["fullcode"].asString == targetFullcode }
        prefs.edit()
            .putLong("flutter.TRIP_ID", tripId.toLong())
            .putString("flutter.START_STOP_FULLCODE", startFullcode)
            .putString("flutter.TARGET_STOP_FULLCODE", targetFullcode)
            .putLong("flutter.OPERATOR_ID", operator["id"].asLong)
            .commit()
        return Intent(context, TravelAssistantForegroundService::class.java)
            .putExtra("TRIP_ID", tripId)
            .putExtra("TARGET_STOP_NAME", target["name"].asString)
            .putExtra("TARGET_STOP_LAT", target["latitude"].asDouble)
            .putExtra("TARGET_STOP_LON", target["longitude"].asDouble)
            .putExtra("TARGET_STOP_FULLCODE", targetFullcode)
            .putExtra("TARGET_STOP_ID", target["id"].asInt)
            .putExtra("START_STOP_ID", start["id"].asInt)
            .putExtra("START_STOP_FULLCODE", startFullcode)
            .putExtra("OPERATOR_ID", operator["id"].asInt)
            .putExtra("OPERATOR_NAME", schedule)
    }

    private fun values(row: JsonObject) = ContentValues().apply {
        row.entrySet().forEach { (key, value) ->
            when {
                value.isJsonNull -> putNull(key)
                value.asJsonPrimitive.isNumber -> if (value.asString.contains('.')) put(key, value.asDouble) else put(key, value.asLong)
                else -> put(key, value.asString)
            }
        }
    }
}
