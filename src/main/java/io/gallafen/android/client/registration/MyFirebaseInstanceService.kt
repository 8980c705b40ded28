/*
 * Receives push messages, turns each one into a system notification that opens MapsActivity, and
 * stores the device token when it changes. Every onMessageReceived first sets mContext and, on
 * Android O and later, registers a high-importance channel. handleRemoteMessage then picks where
 * the text comes from: the notification payload when the data map is empty, or the data map
 * otherwise. showNotification builds the text and the MapsActivity extras and posts the
 * notification under one fixed ID. onNewToken writes the token to the "PREFS" shared preferences,
 * and getToken reads it back from the same file.
 */
package io.gallafen.android.client.registration

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.gallafen.android.client.R
import io.gallafen.android.client.activities.MapsActivity

import java.io.IOException

class MyFirebaseInstanceService: FirebaseMessagingService() {
    private val TAG = "MyFIS"
    /**
     * Assigned in onMessageReceived. showNotification and playNotificationSound use it, so they
     * rely on a message having arrived first.
     */
    private lateinit var mContext: Context

    companion object {

        val NOTIFICATION_CHANNEL_ID = "notification_channel_1"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        mContext = this
        // On O and later the channel must exist before anything is posted to
        // NOTIFICATION_CHANNEL_ID. That is why it is created on every message, ahead of
        // handleRemoteMessage.
        createNotificationChannel()
        handleRemoteMessage(remoteMessage)
    }

    private fun createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Notification Channel", importance
            )

            val soundUri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        applicationContext.packageName + "/" + R.raw.notification
            )
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()

            notificationChannel.description = "This is Notification Channel"
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.BLUE
            // The values alternate between wait and vibrate durations in milliseconds, starting
            // with a 100 ms wait.
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationChannel.setSound(soundUri, audioAttributes)
            val notificationManager =
                getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun handleRemoteMessage(remoteMessage: RemoteMessage?) {
        if (remoteMessage != null) {
            // A notification payload is shown only when both its title and its body are non-null.
            // Even then, the title shown is the fixed "new event 01" and not the title that was
            // sent.
            if (remoteMessage.data.isEmpty()) {
                //Default title & message
                if(remoteMessage.notification != null && remoteMessage.notification!!.title != null && remoteMessage.notification!!.body != null) {
                    showNotification("new event 01", remoteMessage.notification!!.body, null)
                }
            } else {
                // Title and message are resource names sent by the server
                showNotification(null, null, remoteMessage.data)
            }
        }
    }

    private fun showNotification(title: String?, message: String?, data: MutableMap<String, String>?) {
        var contentTitle = ""
        var contentText = ""

        val intent = Intent(mContext, MapsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        try {
            if(data != null) {
                val titleCode = data["title"] ?: ""
                // An empty or absent code leaves the title blank. A name with no matching string
                // gives id 0 from getIdentifier, so getString throws. The catch then ends the
                // block, which skips the message and the extras below it.
                if(!titleCode.equals("")) {
                    contentTitle = mContext.getString(getResourceId(titleCode))
                }

                val messageCode = data["message"] ?: ""
                if(!messageCode.equals("")) {
                    contentText = mContext.getString(getResourceId(messageCode))
                }

                // A missing key yields null, and toString turns it into the text "null". As a
                // result all three extras are always put.
                val postid = data["postid"].toString()
                val ispost = data["ispost"].toString()
                val userid = data["userid"].toString()
                intent.putExtra("postid", postid)
                intent.putExtra("ispost", ispost)
                intent.putExtra("userid", userid)
            } else if (message != null) {
                // Reached only from the payload branch, where the title is the non-null fixed
                // text.
                contentTitle = title!!
                contentText = message
            }
        } catch (e: Exception) {

        }

        // Whatever failed above leaves the title or text blank, but the notification is still
        // posted. FLAG_UPDATE_CURRENT gives a pending intent still unused this message's extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder =
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        // The later setAutoCancel(true) overrides this false, so the notification clears when it
        // is tapped.
        builder.setAutoCancel(false)
            .setDefaults(Notification.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        // Because the ID is always 0, each new notification replaces the one before it instead of
        // stacking.
        notificationManager.notify(0, builder.build())
    }

    /**
     * Plays the raw notification resource as a ringtone; only an IOException is caught and logged.
     */
    private fun playNotificationSound() {
        try {
            RingtoneManager.getRingtone(
                mContext,
                Uri.parse("""android.resource://${mContext.packageName}/raw/notification""")
            ).play()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Maps a resource name to its string id in this package. getIdentifier returns 0 for an
     * unknown name, and -1 is returned only if the lookup throws.
     */
    private fun getResourceId(pVariableName: String): Int {
        val pkgName = packageName
        try {
            return resources.getIdentifier(pVariableName, "string", pkgName)
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        Log.d(TAG, "TOKENFIREBASE received")
        val sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        val ed = sharedPref.edit()
        // Read back by getToken from the same "PREFS" file.
        ed.putString("device_token", token)
        ed.apply()
    }

    fun getToken(context: Context): String {
        val sharedPref = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        // Falls back to the given default when onNewToken has not stored a token.
        return sharedPref.getString("device_token", "")
    }

}
