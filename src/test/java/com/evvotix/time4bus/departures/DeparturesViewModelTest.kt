/*
 * Runs DeparturesViewModel's Retrofit calls against the mock web server behind api and checks both
 * what goes out and what comes back. Each call is executed synchronously, and takeRequest then
 * pulls the recorded requests in the order they were sent, so each parsed body is compared with
 * the request of the same call. The server is started per test instance and shut down after each
 * test.
 */
package com.evvotix.time4bus.departures

import com.evvotix.time4bus.stubs.DeparturesApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeparturesViewModelTest {
    private val api = DeparturesApiStandIn().start()
    private val viewModel = DeparturesViewModel()

    @After
    fun stop() = api.server.shutdown()

    @Test
    fun departuresWithAndWithoutLinesSendTheHeadersAndFillTheRenamedFields() {
        // A null lines argument leaves the lines query off; the last three arguments go out as the
        // UID, APP and OS headers.
        val all = viewModel.getDepartures("krakow", "KRK-001-01", null, "uid-1", "app-1", "os-1").execute().body()!!
        var request = api.server.takeRequest()
        assertNull(request.requestUrl!!.queryParameter("lines"))
        assertEquals(listOf("uid-1", "app-1", "os-1"), listOf("UID", "APP", "OS").map { request.getHeader(it) })
        assertEquals(listOf("4", "4", "11", "M1", "K2", "11", "N1"), all.departures.map { it.line })
        assertEquals(listOf(1), all.stops)

        // With 4,11 the answer keeps only those two lines, in the order they have in the
        // unfiltered list.
        val filtered = viewModel.getDepartures("krakow", "KRK-001-01", "4,11", "uid-1", "app-1", "os-1").execute().body()!!
        request = api.server.takeRequest()
        assertEquals("4,11", request.requestUrl!!.queryParameter("lines"))
        assertEquals(listOf("uid-1", "app-1", "os-1"), listOf("UID", "APP", "OS").map { request.getHeader(it) })
        assertEquals(listOf("4", "4", "11", "11"), filtered.departures.map { it.line })

        // An empty filter sends no lines query.
        viewModel.getDepartures("krakow", "KRK-001-01", "", "uid-1", "app-1", "os-1").execute()
        assertNull(api.server.takeRequest().requestUrl!!.queryParameter("lines"))

        // The second filtered departure is the tram with id 101 at 2 min; the first has no vehicle
        // signal, so its vehicleSig is null.
        val tram = filtered.departures[1]
        assertEquals(101, tram.tid)
        assertEquals(2, tram.minutes)
        assertEquals("T", tram.vehicleInfo!!.type)
        val sig = tram.vehicleSig!!
        // Zero delta: the parsed coordinates and temperatures must match exactly.
        assertEquals(50.0676, sig.latitude!!, 0.0)
        assertEquals(19.9475, sig.longitude!!, 0.0)
        assertEquals(90f, sig.azimuth!!, 0f)
        assertEquals(21.5, sig.internalTemperature!!, 0.0)
        assertEquals(3.0, sig.externalTemperature!!, 0.0)
        assertEquals(40, sig.personalCounter)
        assertNull(filtered.departures[0].vehicleSig)
    }

    @Test
    fun aTripArrivesWithItsElements() {
        // The trip id goes into the path after the operator, as the path assertion below shows.
        val trip = viewModel.getTrip("krakow", 102, "uid-1", "app-1", "os-1").execute().body()!!
        val request = api.server.takeRequest()
        assertEquals("/t4b/live/schedules/krakow/trips/102", request.path)
        assertEquals(listOf("uid-1", "app-1", "os-1"), listOf("UID", "APP", "OS").map { request.getHeader(it) })
        assertEquals(true, trip.isReal)
        assertEquals("11", trip.line)
        // Seven elements but four stop elements: getStopElements keeps only the stops, here at 5,
        // 9, 12 and 15 min.
        assertEquals(7, trip.elements.size)
        assertEquals(listOf("KRK-001-01", "KRK-004-01", "KRK-005-01", "KRK-006-01"), trip.getStopElements().map { it.stopFullcode })
        assertEquals(listOf(5, 9, 12, 15), trip.getStopElements().map { it.minutes })
        assertEquals(50.049, trip.getStopElements().last().stopPosition["lat"]!!, 0.0)
        assertEquals(20.0, trip.sig!!.internalTemperature!!, 0.0)
    }
}
