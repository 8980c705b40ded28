package io.gallafen.android.client.activities

import io.gallafen.android.client.R

class StartSelectWhenCallback(private val owner: FareViewCallback) : () -> Unit {
    override fun invoke() {
        // This is the same flow as StartModeCallback, reached through FareViewCallback instead
        // of the km-or-offer fare dialog.
        owner.parent.activity.alertSelectWhen(owner.parent.activity.getString(R.string.When_will_you_start_the_ride), {
            if (!owner.parent.activity.inNormalMode) {
                owner.parent.activity.handleScheduledRideButtonToggle()
            }
        })
    }
}
