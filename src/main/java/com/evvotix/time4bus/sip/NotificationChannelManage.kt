/*
 * Holds the notification IDs and tags in a companion object and creates two high-importance
 * notification channels. Each tag is also the channel ID, so a notification posted with that tag's
 * ID lands in the matching channel. On Android 8.0 (API 26) and later, a channel must exist before
 * notifications can be posted to it. Below that version both creators do nothing.
 */
package com.evvotix.time4bus.sip

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import com.evvotix.time4bus.R

class NotificationChannelManage {
    companion object {
        /**
         * The destination-stop notification ID; it pairs with DESTINATION_STOP_TAG.
         */
        fun NOTIFICATION_ID() = 987341
        fun DESTINATION_STOP_TAG() = "DESTINATION_STOP_TAG"

        /**
         * The two assistant IDs differ, so each notification can be posted or cancelled without
         * replacing the other.
         */
        fun ASSISTANT_NOTIFICATION_ID() = 987342
        fun ASSISTANT_END_NOTIFICATION_ID() = 987343
        fun ASSISTANT_TAG() = "ASSISTANT_TAG"

        fun createDestinationStopNotificationChannel(context: Context) {
            // Notification channels exist only from API 26, so older devices skip this entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.destination_stop)
                val descriptionText = context.getString(R.string.get_off_at_the_next_stop)
                // High importance lets the notification show as a heads-up alert on API 26 and
                // later.
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(DESTINATION_STOP_TAG(), name, importance)

                mChannel.description = descriptionText
                mChannel.enableLights(true)
                mChannel.enableVibration(true)
                mChannel.lightColor = context.getColor(R.color.colorBus)

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Calling this again with the same ID is allowed, so it can run on each start; an
                // existing channel keeps the importance settings the user chose.
                notificationManager.createNotificationChannel(mChannel)
            }
        }

        /**
         * Same steps as createDestinationStopNotificationChannel, but with the assistant tag and
         * text.
         */
        fun createAssistantNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.travel_assistant)
                val descriptionText = context.getString(R.string.travel_directions)
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(ASSISTANT_TAG(), name, importance)

                mChannel.description = descriptionText
                mChannel.enableLights(true)
                mChannel.enableVibration(true)
                mChannel.lightColor = context.getColor(R.color.colorBus)

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.createNotificationChannel(mChannel)
            }
        }
    }
}
