/*
 * Holds one stop record with its Change list; group, code, coordinates and several text fields may
 * be null.
 */
package com.evvotix.time4bus.widget.db

class Stop(val id: Int, val operatorId: Int, val fullcode: String, val groupId:Int?, val name: String, val normalizedName: String, val code: String?, val direction: String?, val latitude: Double?, val longitude: Double?, val azimuth: Double?, val vehicleTypes: String?, val street: String?, val changes: List<Change>, val timestamp: String?)
