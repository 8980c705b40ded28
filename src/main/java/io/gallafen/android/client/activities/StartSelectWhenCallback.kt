package io.gallafen.android.client.activities

import io.gallafen.android.client.R

class StartSelectWhenCallback(private val owner: StartSelectCallback) : () -> Unit {
    override fun invoke() {
        // This is the same flow as StartModeCallback, reached through StartSelectCallback instead
        // of the fare dialog.
        owner.owner.activity.alertSelectWhen(owner.owner.activity.getString(R.string.When_will_you_start_the_ride), {
            if (!owner.owner.activity.inNormalMode) {
                owner.owner.activity.handleScheduledRideButtonToggle()
            }
        })
    }
}
