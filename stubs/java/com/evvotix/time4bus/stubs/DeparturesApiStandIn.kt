/*
 * Stand-in for the departures API that DeparturesViewModel names, which can't be had here. It serves
 * the two routes of DepartureInterface on this machine, computed from stubs/data/timetable.json and
 * from its own clock: a trip's call times there are minutes after `origin`, and whoever starts the
 * stand-in moves `now`. start() points the app at it through the time4bus.api.url property.
 */
package com.evvotix.time4bus.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.logging.Level
import java.util.logging.Logger

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class DeparturesApiStandIn : Dispatcher() {
    val timetable: Timetable = Gson().fromJson(
        javaClass.getResource("/timetable.json")!!.readText(), Timetable::class.java)
    val origin = System.currentTimeMillis() / MINUTE * MINUTE
    @Volatile var now = origin
    val server = MockWebServer()

    fun start(): DeparturesApiStandIn {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = this
        server.start()
        System.setProperty("time4bus.api.url", server.url("/t4b/").toString())
        return this
    }

    fun moveTo(minutes: Double) {
        now = origin + (minutes * MINUTE).toLong()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments()
        val operator = timetable.operators.find { it["schedule"].asString == path.getOrNull(3) }
        val body: Any? = when {
            operator == null || path.subList(0, 3) != listOf("t4b", "live", "schedules") -> null
            path.size == 7 && path[4] == "stops" && path[6] == "departures" ->
                departures(operator["id"].asInt, path[5], url.queryParameter("lines")?.split(","))
            path.size == 6 && path[4] == "trips" -> timetable.trips.find { it.id.toString() == path[5] && it.operator_id == operator["id"].asInt }
                ?.let { trip(it) }
            else -> null
        }
        return if (body == null) MockResponse().setResponseCode(404)
        else MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))
    }

    private fun departures(operatorId: Int, fullcode: String, lines: List<String>?): Any? {
        val stop = stop(fullcode)?.takeIf { it["operator_id"].asInt == operatorId } ?: return null
        // Vehicles still ahead or at the stop, and those that left it less than two minutes ago.
        val departures = timetable.trips
            .filter { trip -> lines == null || trip.line in lines }
            .flatMap { trip -> trip.calls.filter { it.stop == fullcode }.map { trip to it } }
            .filter { (_, call) -> now < time(call) + 2 * MINUTE }
            .sortedBy { (_, call) -> time(call) }
            .map { (trip, call) ->
                mapOf(
                    "brigade" to trip.brigade, "devMin" to 0, "direction" to lastStopName(trip),
                    "isReal" to trip.isReal, "lastStop" to lastStopName(trip), "leaveTime" to time(call),
                    "line" to trip.line, "minutes" to minutes(call), "planTime" to time(call),
                    "status" to status(call), "stop" to stop["id"].asInt, "stopFullcode" to fullcode,
                    "stopType" to 0, "tid" to trip.id, "tripStatus" to tripStatus(trip),
                    "vehicleInfo" to trip.vehicle, "sig" to sig(trip),
                )
            }
        return mapOf("departures" to departures, "stops" to listOf(stop["id"].asInt))
    }

    private fun trip(trip: TimetableTrip): Any {
        val elements = mutableListOf<Map<String, Any?>>()
        trip.calls.forEachIndexed { i, call ->
            val stop = stop(call.stop)!!
            // A connection element leads to every stop but the first; it has no stop of its own.
            if (i > 0) {
                elements += mapOf(
                    "conn" to i, "connShape" to "${position(trip.calls[i - 1])};${position(call)}",
                    "leave" to false, "minutes" to minutes(call), "planTime" to time(call),
                    "realTime" to realTime(trip, call), "seq" to elements.size, "status" to status(call),
                    "stopPosition" to emptyMap<String, Double>(),
                )
            }
            elements += mapOf(
                "leave" to (status(call) == PASSED), "minutes" to minutes(call), "planTime" to time(call),
                "realTime" to realTime(trip, call), "seq" to elements.size, "status" to status(call),
                "stop" to stop["id"].asInt, "stopAzimuth" to stop["azimuth"].asInt, "stopCode" to stop["code"].asString,
                "stopFullcode" to call.stop, "stopName" to stop["name"].asString, "stopType" to "0",
                "stopPosition" to mapOf("lat" to stop["latitude"].asDouble, "lon" to stop["longitude"].asDouble),
            )
        }
        return mapOf(
            "brigade" to trip.brigade, "dayType" to "WD", "direction" to lastStopName(trip),
            "isReal" to trip.isReal, "lastStop" to lastStopName(trip), "line" to trip.line,
            "status" to tripStatus(trip), "sig" to sig(trip), "vehicleInfo" to trip.vehicle, "elements" to elements,
        )
    }

    /** Epoch ms at which the vehicle reaches the stop; it stays there for one minute. */
    fun time(call: Call) = origin + (call.at * MINUTE).toLong()

    private fun minutes(call: Call) = ((time(call) - now) / MINUTE).toInt()

    private fun status(call: Call) = when {
        now < time(call) -> AHEAD
        now < time(call) + MINUTE -> AT_STOP
        else -> PASSED
    }

    private fun tripStatus(trip: TimetableTrip) = when {
        status(trip.calls.first()) == AHEAD -> 0
        status(trip.calls.last()) == PASSED -> 2
        else -> 1
    }

    private fun realTime(trip: TimetableTrip, call: Call) = if (trip.isReal) time(call) else 0L

    /** A real-time vehicle reports the position of the last stop it reached, or of its first stop. */
    private fun sig(trip: TimetableTrip): Any? {
        if (!trip.isReal) return null
        val stop = stop((trip.calls.lastOrNull { status(it) != AHEAD } ?: trip.calls.first()).stop)!!
        return mapOf(
            "time" to now, "lat" to stop["latitude"].asDouble, "lon" to stop["longitude"].asDouble,
            "kk" to stop["azimuth"].asFloat, "cc" to trip.cabin?.get("cc")?.asDouble,
            "cz" to trip.cabin?.get("cz")?.asDouble, "pc" to trip.cabin?.get("pc")?.asInt,
        )
    }

    fun stop(fullcode: String) = timetable.stops.find { it["fullcode"].asString == fullcode }

    private fun position(call: Call) = stop(call.stop)!!.let { "${it["latitude"]},${it["longitude"]}" }

    private fun lastStopName(trip: TimetableTrip) = stop(trip.calls.last().stop)!!["name"].asString

    companion object {
        const val MINUTE = 60_000L
        const val AHEAD = 1
        const val AT_STOP = 0
        const val PASSED = 2
    }
}

/** stubs/data/timetable.json: the rows of db.sqlite and the trips that the stand-in serves. */
class Timetable(val operators: List<JsonObject>, val stops: List<JsonObject>, val lines: List<JsonObject>,
                val trips: List<TimetableTrip>)

class TimetableTrip(val id: Int, val operator_id: Int, val line: String, val brigade: String, val isReal: Boolean,
                    val vehicle: JsonObject, val cabin: JsonObject?, val calls: List<Call>)

/** A trip reaches `stop` (a fullcode) `at` minutes after the stand-in's origin. */
class Call(val stop: String, val at: Double)
