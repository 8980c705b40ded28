/*
 * Handles the result of accepting a driver. If an error string arrives, an alert shows it and its
 * OK button cancels through the activity. If no error arrives, the current client's driver gets a
 * push saying the client accepted the ride.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R
import io.gallafen.android.client.models.Push
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.views.Alert

internal class AcceptCallback(private val parent: AcceptClientCallback) : (String?) -> Unit {
    override fun invoke(error: String?) {
        if (error != null) {
            Alert.alertTitleBtn(
                parent.activity.mContext,
                error,
                parent.activity.getString(R.string.OK)
            ) {
                parent.activity.cancel()
            }
        } else {
            val pushMessage: String = parent.activity.getString(R.string.notification__client_accepted_the_ride)
            // The push carries the signed-in user's uid and the literal "client" as its sender
            // fields.
            val push = Push(
                pushMessage,
                parent.activity.firebaseUser.uid,
                "client"
            )
            // PushResultIgnoreCallback discards the send result, so a failed push is never shown
            // to the user.
            Network.sendPushTo(
                parent.activity.mContext,
                Shared.currentClient.driver,
                push,
                PushResultIgnoreCallback
            )
        }
    }
}
