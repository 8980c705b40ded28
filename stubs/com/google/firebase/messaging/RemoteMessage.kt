// Stand-in for Firebase Cloud Messaging's RemoteMessage (its dependencies are not served here):
// the data map and the notification's title and body.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(data: Map<String, String>, val notification: Notification?) {
    val data: MutableMap<String, String> = HashMap(data)

    /** A message from an intent's extras: "gcm.notification.title" / ".body" make the notification, plain keys the data. */
    constructor(bundle: Bundle) : this(dataOf(bundle), notificationOf(bundle))

    class Notification(val title: String?, val body: String?)

    companion object {
        private const val TITLE = "gcm.notification.title"
        private const val BODY = "gcm.notification.body"

        @Suppress("DEPRECATION")
        private fun dataOf(bundle: Bundle): Map<String, String> = bundle.keySet()
            .filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in setOf("from", "collapse_key", "message_type") }
            .associateWith { bundle.get(it).toString() }

        private fun notificationOf(bundle: Bundle) =
            if (bundle.containsKey(TITLE) || bundle.containsKey(BODY)) Notification(bundle.getString(TITLE), bundle.getString(BODY)) else null
    }
}
