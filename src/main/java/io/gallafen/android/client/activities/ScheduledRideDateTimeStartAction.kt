/*
 * Asks the activity when the ride will start. The prompt's callback toggles the scheduled-ride
 * button only when the activity is not in normal mode.
 */
package io.gallafen.android.client.activities

class ScheduledRideDateTimeStartAction(
    private val handler: ScheduledRideDateTimeHandler
) : Function0<Unit> {
    override fun invoke() {
        val msg = handler.activity.getString(io.gallafen.android.client.R.string.When_will_you_start_the_ride)
        handler.activity.alertSelectWhen(msg, object : Function0<Unit> {
            override fun invoke() {
                if (!handler.activity.inNormalMode) handler.activity.handleScheduledRideButtonToggle()
            }
        })
    }
}
