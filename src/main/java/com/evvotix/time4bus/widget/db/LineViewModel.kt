/*
 * Returns the lines rows matching the given names for the operator flagged current_selected,
 * wrapped as LiveData of Line objects. The query runs synchronously on the calling thread; only
 * delivery of the list is posted. One database handle, opened when the view model is built, serves
 * every call.
 */
package com.evvotix.time4bus.widget.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class LineViewModel(application: Application) : AndroidViewModel(application){

    private val dbHelper: AppDbHelper = AppDbHelper(application)
    private val db: SQLiteDatabase = dbHelper.readableDatabase

    fun getLinesByNames(names: List<String>): LiveData<List<Line>> {
        val lines = MutableLiveData<List<Line>>()

        val list = ArrayList<Line>()
        // Names are bound as query arguments, one placeholder per name
        val cursor = db.rawQuery("SELECT lines.id, lines.operator_id, lines.name, lines.type, lines.vehicle_type, lines.kid, lines.date_from, lines.timestamp FROM lines WHERE name IN (${names.joinToString(transform = { "?" })}) AND operator_id = (SELECT operators.id FROM operators WHERE current_selected = 1)", names.toTypedArray())
        // If no operator has current_selected = 1, the subquery yields NULL, no row matches, and
        // an empty list is posted.
        if (cursor != null) {
            // On an empty result the cursor is left after the last row, so the loop body never
            // runs.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val id = cursor.getInt(cursor.getColumnIndex("id"))
                val operatorId = cursor.getInt(cursor.getColumnIndex("operator_id"))
                val name = cursor.getString(cursor.getColumnIndex("name"))
                val type = cursor.getString(cursor.getColumnIndex("type"))
                val vehicleType = cursor.getString(cursor.getColumnIndex("vehicle_type"))
                val kid = cursor.getInt(cursor.getColumnIndex("kid"))
                val dateFrom = cursor.getString(cursor.getColumnIndex("date_from"))
                val timestamp = cursor.getString(cursor.getColumnIndex("timestamp"))
                list.add(Line(id,
                    operatorId,
                    name,
                    type,
                    vehicleType,
                    kid,
                    dateFrom,
                    timestamp
                ))
                cursor.moveToNext()
            }
            cursor.close()
            // postValue delivers asynchronously, so the returned LiveData has no value until the
            // main thread applies it.
            lines.postValue(list)
            return lines
        } else {
            lines.postValue(list)
            return lines
        }
    }
}
