/*
 * Alert action that asks when the ride starts, with ScheduleToggleAction as the follow-up.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R

internal class StartUpScheduleAction(val activity: MapsActivity) : () -> Unit {
    override fun invoke() =
        activity.alertSelectWhen(activity.getString(R.string.When_will_you_start_the_ride), ScheduleToggleAction(this))
}
