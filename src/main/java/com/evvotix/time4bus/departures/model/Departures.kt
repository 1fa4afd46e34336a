package com.evvotix.time4bus.departures.model

/**
 * Body returned by both departure requests.
 */
data class Departures(
    val departures: List<Departure>, //lista odjazdów
    val stops: List<Int> //lista id przystanków
)
