/*
 * Lists the three kinds a favourite stop can be marked as.
 */
package com.evvotix.time4bus.sip

enum class FavouriteStopType(type: String) {
    HOME("HOME"),
    WORK("WORK"),
    DEFAULT("DEFAULT")
}
