package com.evvotix.time4bus.departures.model

import com.google.gson.annotations.SerializedName

/**
 * Gson model of one departure. Gson does not enforce Kotlin non-null types, so a missing line or
 * stopFullcode still arrives as null. The JSON key sig fills vehicleSig.
 */
data class Departure (
    val brigade: String?, //numer brygady kursu
    val devMin: Int, //zmiana [min] w stosunku do rozkładu
    val direction: String?, //kierunek jazdy
    val isReal: Boolean, //czy rozkład (false) czy przejazdy (true)
    val lastStop: String?, //nazwa przystanku docelowego
    val leaveTime: Long,
    val line: String, //numer linii
    val minutes: Int, //za ile minut odjazd
    val planTime: Long, //przewidywany czas odjazdu
    val status: Int,
    val stop: Int,
    val stopFullcode: String,
    val stopType: Int,
    val tid: Int, //id kursu
    val tripStatus: Int, //status kursu
    val vehicleInfo: VehicleInfo?,
    @SerializedName("sig") val vehicleSig: VehicleSig?, //sygnatura pojazdu
)
