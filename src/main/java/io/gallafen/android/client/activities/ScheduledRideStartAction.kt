/*
 * Works like the date-time start action but is bound to the toggle handler. It asks when the ride
 * starts and toggles the scheduled-ride button only outside normal mode.
 */
package io.gallafen.android.client.activities

class ScheduledRideStartAction(
    private val handler: ScheduledRideToggleHandler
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
