/*
 * Turns a status code and a signed minute count into localized countdown text and a colour state.
 * The two text functions share the same thresholds and differ only in the resource family they use
 * and in how they handle past times.
 */
package com.evvotix.time4bus.sip

import android.content.Context

import com.evvotix.time4bus.R

/**
 * Status 1 never says "on stop"; status 0 does so below one minute; any other status reads minutes
 * as time since departure.
 */
fun getDepartureMinutesString(context: Context, status: Int, minutes: Int): String {
    return if (status == 1) {
        // Whole hours and leftover minutes, e.g. 135 gives 2 and 15.
        if (minutes >= 60) {
            context.resources.getString(R.string.departure_in_hours, minutes / 60, minutes % 60)
        } else if (minutes > 2) {
            context.resources.getString(R.string.departure_in, minutes)
        } else {
            // Minutes 0 to 2 are shown one higher, e.g. 2 becomes 3.
            context.resources.getString(R.string.departure_in_a_time, minutes + 1)
        }
    } else if (status == 0) {
        if (minutes < 1) {
            context.resources.getString(R.string.on_stop)
        } else if (minutes >= 60) {
            context.resources.getString(R.string.departure_in_hours, minutes / 60, minutes % 60)
        } else if (minutes > 2) {
            context.resources.getString(R.string.departure_in, minutes)
        } else {
            context.resources.getString(R.string.departure_in_a_time, minutes + 1)
        }
    } else {
        // Zero and positive values show plain "departed"; only negative minutes carry a count.
        if (minutes > -1) {
            context.resources.getString(R.string.departed)
        } else if (minutes > -60) {
            context.resources.getString(R.string.departed_in, minutes)
        } else {
            // Kotlin division truncates toward zero, so -75 gives -1 and -15, with both parts
            // negative.
            context.resources.getString(R.string.departed_in_hours, minutes / 60, minutes % 60)
        }
    }
}

/**
 * Same branches as getDepartureMinutesString, but other statuses have no "departed" text and pass
 * the minutes to target_in as they are.
 */
fun getTargetMinutesString(context: Context, status: Int, minutes: Int): String {
    return if (status == 1) {
        if (minutes >= 60) {
            context.resources.getString(R.string.target_in_hours, minutes / 60, minutes % 60)
        } else if (minutes > 2) {
            context.resources.getString(R.string.target_in, minutes)
        } else {
            context.resources.getString(R.string.target_in_a_time, minutes + 1)
        }
    } else if (status == 0) {
        if (minutes < 1) {
            context.resources.getString(R.string.on_stop)
        } else if (minutes >= 60) {
            context.resources.getString(R.string.target_in_hours, minutes / 60, minutes % 60)
        } else if (minutes > 2) {
            context.resources.getString(R.string.target_in, minutes)
        } else {
            context.resources.getString(R.string.target_in_a_time, minutes + 1)
        }
    } else {
        // Any value above -60, positive or negative, goes straight into target_in.
        if (minutes > -60) {
            context.resources.getString(R.string.target_in, minutes)
        } else {
            context.resources.getString(R.string.target_in_hours, minutes / 60, minutes % 60)
        }
    }
}

/**
 * isNotReal wins over the minutes value; otherwise anything below one minute, negatives included,
 * is RED.
 */
fun getMinutesColor(isNotReal: Boolean, minutes: Int): MinutesColor {
    return when {
        isNotReal -> MinutesColor.OFFLINE
        minutes < 1 -> MinutesColor.RED
        else -> MinutesColor.VEHICLE
    }
}
