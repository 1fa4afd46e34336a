package com.evvotix.time4bus.departures.model

data class Trip (
    val brigade: String?, //brygada kursu
    val dayType: String?, //typ dnia
    val direction: String?, //kierunek jazdy
    val isReal: Boolean, //czy korzystasz z danych rozkładowych, czy rzeczywistych
    val lastStop: String?, //przystanek końcowy
    val line: String?, //numer linii
    val status: Int?, //Status kursu
    val sig: VehicleSig?, //sygnatura pojazdu
    val vehicleInfo: VehicleInfo?, //informacje o pojeździe
    val elements: List<TripElement> //lista elementów trasy
) {
    /**
     * This is declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     * Gson builds a Trip without running its constructor, so this starts unset.
     */
    private lateinit var stopElements: MutableList<TripElement> //zapamiętana lista przystanków, żeby nie trzeba było od nowa przeliczać

    fun getStopElements(): List<TripElement> { // pobiera listę przystanków
        // An empty result is never cached. If no element has a stop, the list is rebuilt on every
        // call.
        return if(::stopElements.isInitialized && stopElements.isNotEmpty()){
            stopElements
        } else {
            stopElements = mutableListOf()
            elements.forEach {
                // Keeps route order. For example, 5 elements with 3 stops give 3 items.
                if(it.stop != null)
                    stopElements.add(it)
            }
            stopElements
        }
    }
}
