/*
 * Holds one vehicle reading (time, position, heading, two temperatures and a counter) parsed from
 * JSON by Gson.
 */
package com.evvotix.time4bus.departures.model

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps the short JSON keys onto these names, and only azimuth is var, so it can
 * change after parsing.
 */
data class VehicleSig(
    val time: Long?,
    @SerializedName("lat") val latitude: Double?,
    @SerializedName("lon") val longitude: Double?,
    @SerializedName("kk") var azimuth: Float?,
    @SerializedName("cc") val internalTemperature: Double?,
    @SerializedName("cz") val externalTemperature: Double?,
    @SerializedName("pc") val personalCounter: Int?,
)
