package com.evvotix.time4bus.departures

import androidx.lifecycle.ViewModel

import com.evvotix.time4bus.departures.model.Departures
import com.evvotix.time4bus.departures.model.Trip

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class DeparturesViewModel : ViewModel() {
    private val prefixUrlDev = "https://devapi.transit-app.example/t4b/"
    private val prefixUrl = "https://api.transit-app.example/t4b/"
    /**
     * All requests go to prefixUrl. The methods return plain Call, which Retrofit serves without
     * the RxJava2 adapter.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("time4bus.api.url", prefixUrl))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * Pobiera listę odjazdów
     * @param operator Identyfikator operatora
     * @param fullcode Identyfikator przystanku
     * @param lines Lista linii po przecinku
     * @param uid Identyfikator urządzenia
     * @param app Identyfikator aplikacji
     * @param os Identyfikator systemu
     * @return zwraca określoną listę odjazdów lub listę zwróconą z metody getDepartures
     */
    fun getDepartures(operator: String, fullcode: String, lines: String?, uid: String, app: String, os: String): Call<Departures> {
        // The returned Call has not run yet. The caller must execute or enqueue it.
        val di = retrofit.create(DepartureInterface::class.java)
        // A null or empty lines value falls back to the unfiltered request, so an empty lines=
        // query is never sent. For example, "4,11" gives ?lines=4,11.
        return if(lines != null && lines != "")
            di.getDeparturesWithLines(operator, fullcode, lines, uid, app, os)
        else
            di.getDepartures(operator, fullcode, uid, app, os)
    }

    /**
     * Pobiera aktualną trase kursu
     * @param scheduleOperator identyfikator operatora
     * @param tripId Identyfikator kursu
     * @param uid Identyfikator urządzenia
     * @param app Identyfikator aplikacji
     * @param os Identyfikator systemu
     * @return zwraca obiekt kursu
     */
    fun getTrip(scheduleOperator: String, tripId: Int, uid: String, app: String, os: String): Call<Trip> {
        return retrofit.create(DepartureInterface::class.java).getTrip(scheduleOperator, tripId, uid, app, os);
    }
}
