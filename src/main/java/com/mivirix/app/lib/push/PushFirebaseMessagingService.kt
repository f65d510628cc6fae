/*
 * Handles Firebase Cloud Messaging callbacks, and only onMessageReceived adds anything beyond the
 * base class. When a message carries a notification payload, it is turned into an Intent aimed at
 * StartUpActivity, and its title, body and Intent go to NotificationUtils inside tryCatch.
 * Data-only messages show nothing.
 */
package com.mivirix.app.lib.push

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.utils.NotificationUtils
import com.mivirix.app.ui.page.StartUpActivity
import com.mivirix.common.utils.tryCatch

class PushFirebaseMessagingService : FirebaseMessagingService(){


    override fun onMessageSent(p0: String) {
        super.onMessageSent(p0)
    }

    override fun onSendError(p0: String, p1: Exception) {
        super.onSendError(p0, p1)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onNewToken(p0: String) {
        super.onNewToken(p0)
    }


    override fun onMessageReceived(p0: RemoteMessage) {
        super.onMessageReceived(p0)
        val notification = p0.notification
        if (notification != null) {
            val intent: Intent = p0.toIntent()
            // The message's extras stay on the Intent, so the launched StartUpActivity receives
            // them.
            intent.setClass(AppInit.context, StartUpActivity::class.java)
            intent.extras?.getString("key_v1")
            intent.run {
                tryCatch { NotificationUtils.getInstance().sendNotificationnDevice(notification.title, notification.body, intent) }
            }
        }
    }
}
