/*
 * Names five states for a stop notification, in declared ordinal order.
 */
package com.evvotix.time4bus.sip

enum class NotifyOnStopState {
    CREATED,
    STARTED,
    APPROACHED,
    COMPLETED,
    DONE;
}
