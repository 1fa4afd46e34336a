/*
 * Three display states; getMinutesColor picks one for each minutes value.
 */
package com.evvotix.time4bus.sip

enum class MinutesColor {
    OFFLINE,
    RED,
    VEHICLE
}
