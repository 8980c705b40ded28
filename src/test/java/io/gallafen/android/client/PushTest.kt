/*
 * Starts the push-messaging service as Cloud Messaging would, then checks the notifications and
 * the stored token it leaves behind. deliver packs a message's fields into a start intent, posted
 * lists what the shadowed notification manager holds, and texts reduces a notification to its
 * title and text. Each assertion runs right after deliver returns, with no idling in between.
 */
package io.gallafen.android.client

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.registration.MyFirebaseInstanceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Cloud Messaging hands the service a message (the intent's extras) or a new token. */
    private fun deliver(vararg extras: Pair<String, String>, action: String = "com.google.firebase.MESSAGING_EVENT") {
        val intent = Intent(action).setClass(app, MyFirebaseInstanceService::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // create runs onCreate, then startCommand hands the intent over with flags 0 and start id
        // 1.
        Robolectric.buildService(MyFirebaseInstanceService::class.java, intent).create().startCommand(0, 1)
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.texts() = listOf(extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
        extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    @Test
    fun pushNotifications() {
        // Title and message are string-resource names, and the notification shows their English
        // texts.
        deliver("title" to "notification__driver_is_in_the_place", "message" to "notification__ride_has_been_started")
        val fromData = posted().single()
        assertEquals(listOf("The driver is in place", "The ride has started"), fromData.texts())
        assertEquals(MapsActivity::class.java.name, shadowOf(fromData.contentIntent).savedIntent.component!!.className)
        // The channel's sound is a resource URI whose last segment is the raw resource id, which
        // is resolved back to its entry name.
        val sound = app.getSystemService(NotificationManager::class.java).getNotificationChannel(MyFirebaseInstanceService.NOTIFICATION_CHANNEL_ID).sound
        assertEquals("notification", app.resources.getResourceEntryName(sound.lastPathSegment!!.toInt()))
        deliver("title" to "notification__driver_is_in_the_place", "postid" to "p2")
        // There is still one notification after a second message, so a new message replaces the
        // old one; the post id travels as an extra of the tap intent.
        assertEquals("p2", shadowOf(posted().single().contentIntent).savedIntent.getStringExtra("postid"))

        // Notification-style keys also post exactly one notification, with the body as its text.
        deliver("gcm.notification.title" to "Taxi", "gcm.notification.body" to "Your driver is near")
        assertEquals(listOf("new event 01", "Your driver is near"), posted().single().texts())

        deliver("token" to "token-1", action = FirebaseMessagingService.ACTION_NEW_TOKEN)
        assertEquals("token-1", app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("device_token", null))
    }

    /** An unknown resource name leaves that text blank but still posts; a payload without a title posts nothing. */
    @Test
    fun pushRules() {
        deliver("title" to "notification__driver_is_in_the_place", "message" to "no_such_string")
        assertEquals("The driver is in place", posted().single().texts()[0])
        // Clears the earlier notification so the emptiness check sees only what the title-less
        // payload posts.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        deliver("gcm.notification.body" to "Your driver is near")
        assertTrue(posted().isEmpty())
    }
}
