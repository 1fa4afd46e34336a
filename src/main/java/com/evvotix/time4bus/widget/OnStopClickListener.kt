/*
 * Receives the Stop whose row was tapped in StopAdapter.
 */
package com.evvotix.time4bus.widget

import com.evvotix.time4bus.widget.db.Stop

interface OnStopClickListener {
    fun click(stop: Stop)
}
