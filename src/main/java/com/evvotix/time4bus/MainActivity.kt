/*
 * Stand-in for the app's Flutter screen, which is the host and not part of this code. It only
 * receives the intents that the widget, its configure activity and the travel assistant open it
 * with (extras TRIP_ID, OPERATOR_ID, STOP_FULLCODE).
 */
package com.evvotix.time4bus

import android.app.Activity

class MainActivity : Activity()
