// Stand-in for Firebase Cloud Messaging's service base class (its dependencies are not served
// here): a Service that hands an incoming message or a new token to its subclass.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    open fun onNewToken(token: String?) {}

    override fun onBind(intent: Intent?): IBinder? = null

    /** A new-token intent carries "token"; any other intent's extras are the message. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_NEW_TOKEN) onNewToken(intent.getStringExtra("token"))
        else if (intent != null) onMessageReceived(RemoteMessage(intent.extras ?: android.os.Bundle()))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
