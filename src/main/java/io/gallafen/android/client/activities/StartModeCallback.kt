/*
 * After a mode is chosen, asks when the ride starts; outside normal mode, the answer's callback
 * toggles the scheduled-ride button.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R

class StartModeCallback(private val owner: StartFareCallback) : () -> Unit {
    override fun invoke() {
        owner.owner.activity.alertSelectWhen(owner.owner.activity.getString(R.string.When_will_you_start_the_ride), {
            if (!owner.owner.activity.inNormalMode) {
                //if not normal mode
                owner.owner.activity.handleScheduledRideButtonToggle()
            }
        })
    }
}
