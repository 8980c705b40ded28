/*
 * Receives seat data after a cancel and writes the seat count to release into the shared IntRef.
 * It then calls Driver.updateSeats for the current client's driver with the negated count. A
 * driver error leads to the same close-or-retry alert that a cancel error shows.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.views.Alert
import kotlin.jvm.internal.Ref

internal class CancelWithSeatsHandler(private val activity: MapsActivity,
                                      private val updateSeatsBy: Ref.IntRef,
                                      private val invokeWhyYouCancelAlert: Boolean,
                                      private val alertRideFinishedSuccessfully: Boolean) : (String?, ArrayList<Int>?) -> Unit {
    override fun invoke(errorStr: String?, data: ArrayList<Int>?) {
        // An incoming error skips the seat update entirely.
        if (errorStr == null) {
            try {
                // A null or empty list throws here, the catch swallows it, and no seats change.
                val seats = data!![0]
                // Taxi mode adds one to the count, so 2 seats becomes 3.
                if (activity.inTaxiMode) {
                    updateSeatsBy.element = seats + 1
                } else {
                    updateSeatsBy.element = seats
                }

                // The count is negated before it is passed, so 3 is sent as -3.
                Driver.updateSeats(activity.mContext, Shared.currentClient.driver, -updateSeatsBy.element) { driverError ->
                    if (driverError != null) {
                        Alert.alertCloseAppTryAgain(activity.mContext, driverError) {
                            if (it) {
                                activity.cancel(invokeWhyYouCancelAlert, alertRideFinishedSuccessfully)
                            } else {
                                activity.cancelConfirm(false, true)
                            }
                        }
                    }
                }
            } catch (ignore: Exception) {
                // seat update failures are ignored
            }
        }
    }
}
