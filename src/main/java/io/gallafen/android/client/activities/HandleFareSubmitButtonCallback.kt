/*
 * Applies a fare the user submitted to the shared current client, saves it and closes the fare
 * dialog. invoke reads the fare from a shared reference and, outside normal mode, refuses one
 * below the client's current cost. Otherwise it writes the cost, acceptance and mode fields into
 * Shared.currentClient and saves it through Network, whose failure is handled by
 * FareSubmitSaveCallback. When the driver made an offer and a uid is given, a push also tells that
 * driver.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.models.Push
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared

import kotlin.jvm.internal.Ref

class HandleFareSubmitButtonCallback(
    val activity: MapsActivity,
    private val fareStr: Ref.ObjectRef<String>,
    private val dateToSave: String,
    private val onlyMeIsChecked: Boolean,
    private val driverMadeAnOffer: Boolean,
    private val sendPushToDriverUid: String?,
    private val dialog: android.support.v7.app.AlertDialog
) : Function1<Boolean, Unit> {
    override fun invoke(success: Boolean) {
        // The fare is read when invoke runs, not when the callback is built; parseInt throws
        // NumberFormatException for empty or non-integer text.
        val fare = Integer.parseInt(fareStr.element)
        // Only outside normal mode is there a minimum: with cost 1500, a fare of 1000 shows the
        // message and nothing is saved, while 1500 or more passes.
        if (!activity.inNormalMode && fare < Shared.currentClient.cost) {
            val message = activity.getString(
                io.gallafen.android.client.R.string.Specified_fare_cannot_be_less_than_XXX_dram,
                Shared.currentClient.cost
            )
            activity.alertInvalidFare(message)
        } else {
            Shared.currentClient.cost = fare
            Shared.currentClient.accepted = "false"
            if (!activity.inNormalMode) {
                Shared.currentClient.driver = ""
                Shared.currentClient.onlyme = "sr"
                Shared.currentClient.date = dateToSave
                if (!activity.inSameCityMode()) activity.mainLoopSR()
            } else {
                Shared.currentClient.onlyme = if (onlyMeIsChecked) "yes" else "no"
            }
            // The push, dismissal and animation that follow do not wait for this save's result.
            Network.saveUserIntoDB(activity.mContext, Shared.currentClient, FareSubmitSaveCallback(this))
            if (driverMadeAnOffer && sendPushToDriverUid != null) {
                val key = activity.getString(io.gallafen.android.client.R.string.notification__client_responded_to_your_offer_key)
                val uid = activity.firebaseUser.uid
                val push = Push(key, uid, "client")
                Network.sendPushTo(activity.mContext, sendPushToDriverUid, push, PushResultIgnoreCallback)
            }
            dialog.dismiss()
            activity.pulseAnimation.start()
        }
    }
}
