/*
 * Receives the answer from SearchCancelClickListener's cancel dialog and calls cancelTheRide only
 * on yes.
 */
package io.gallafen.android.client.activities

internal class CancelRideConfirm(val outer: SearchCancelClickListener) : (Boolean) -> Unit {

    override fun invoke(confirmed: Boolean) {
        if (!confirmed) return
        outer.activity.cancelTheRide()
    }
}
