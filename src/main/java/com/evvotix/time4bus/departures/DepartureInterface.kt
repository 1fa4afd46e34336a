package com.evvotix.time4bus.departures

import com.evvotix.time4bus.departures.model.Departures
import com.evvotix.time4bus.departures.model.Trip

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every call sends the device, app and OS identifiers as the UID, APP and OS headers.
 */
interface DepartureInterface {
    /**
     * This has the same path as getDeparturesWithLines but sends no lines query, so no line filter
     * is applied.
     */
    @GET("live/schedules/{operator}/stops/{fullcode}/departures")
    fun getDepartures(
        @Path("operator") operator: String?,
        @Path("fullcode") fullcode: String?,
        @Header("UID") uid: String?,
        @Header("APP") app: String?,
        @Header("OS") os: String?
    ): Call<Departures>

    /**
     * Pobiera odjazdy dla wybranych linii
     * @param operator Identyfikator operatora
     * @param fullcode Identyfikator przystanku
     * @param lines Lista linii po przecinku
     * @param uid Identyfikator urządzenia
     * @param app Identyfikator aplikacji
     * @param os Identyfikator systemu
     * @return zwraca obiekt listy odjazdów
     */
    @GET("live/schedules/{operator}/stops/{fullcode}/departures")
    fun getDeparturesWithLines(
        @Path("operator") operator: String?,
        @Path("fullcode") fullcode: String?,
        @Query("lines") lines: String?,
        @Header("UID") uid: String?,
        @Header("APP") app: String?,
        @Header("OS") os: String?
    ): Call<Departures>

    /**
     * Pobiera aktualną trase kursu
     * @param scheduleOperator identyfikator operatora
     * @param tripId Identyfikator kursu
     * @param uid Identyfikator urządzenia
     * @param app Identyfikator aplikacji
     * @param os Identyfikator systemu
     * @return zwraca obiekt kursu
     */
    @GET("live/schedules/{schedule}/trips/{tripId}")
    fun getTrip(
        @Path("schedule") scheduleOperator: String?,
        @Path("tripId") tripId: Int,
        @Header("UID") uid: String?,
        @Header("APP") app: String?,
        @Header("OS") os: String?
    ): Call<Trip>
}
