/*
 * Posts each push message as a high-importance notification through one lazily created instance.
 * Each call creates the channel if it is still missing, then posts under a fresh id, so earlier
 * notifications stay shown.
 */
package com.mivirix.app.lib.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.oupespower.app.R
import com.mivirix.app.init.AppInit

/** Shows push messages as notifications on the "push_message" channel. */
class NotificationUtils private constructor() {

    /**
     * Incremented once per post, so ids and request codes begin at 1000 and never repeat within a
     * process.
     */
    private var notifyId = 1000

    /** Posts a notification with [title] and [content]; tapping it starts [intent]. */
    fun sendNotificationnDevice(title: String?, content: String?, intent: Intent) {
        val context = AppInit.context
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 26 and later a notification needs its channel, which is created once and found on
        // later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_push), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. FLAG_IMMUTABLE is
        // added from API 23 on.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        // The same id is the PendingIntent's request code. Without distinct codes, intents
        // differing only in extras would match, and each tap would open the latest intent.
        val id = notifyId++
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.app_logo)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, intent, flags))
            .build()
        manager.notify(id, notification)
    }

    companion object {
        private const val CHANNEL_ID = "push_message"
        /**
         * One instance holds the id counter for the whole process.
         */
        private val single by lazy { NotificationUtils() }
        fun getInstance(): NotificationUtils = single
    }
}
