/*
 * Supplies the widget's list views by handing each view-factory request a
 * StopDepartureRemoteViewsFactory.
 */
package com.evvotix.time4bus.departures

import android.content.Intent
import android.widget.RemoteViewsService

import com.evvotix.time4bus.widget.StopDepartureRemoteViewsFactory

class StopDepartureService : RemoteViewsService()   {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // Each call builds a new factory and passes it this intent.
        return StopDepartureRemoteViewsFactory(this, intent)
    }
}
