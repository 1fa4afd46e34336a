/*
 * Immutable record for one trip stop, pairing stop identifiers and coordinates with planned and
 * real time values.
 */
package com.evvotix.time4bus.departures.model

/**
 * Only stopPosition and the primitive fields are non-null, and equality compares all fifteen
 * properties.
 */
data class TripElement(
    val conn: Int?,
    val connShape: String?,
    val leave: Boolean,
    val minutes: Int,
    val planTime: Long,
    val realTime: Long,
    val seq: Int,
    val status: Int,
    val stop: Int?,
    val stopAzimuth: Int?,
    val stopCode: String?,
    val stopFullcode: String?,
    val stopName: String?,
    val stopType: String?,
    val stopPosition: Map<String, Double>
)
