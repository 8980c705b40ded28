/*
 * Runs as the follow-up to the ride-timing question. Outside normal mode, it toggles the
 * scheduled-ride button. In taxi mode and normal mode together, it reads the stored flag and shows
 * the how-to-use guide when that flag is set.
 */
package io.gallafen.android.client.activities

import android.content.Context
import android.content.SharedPreferences
import io.gallafen.android.client.globals.Globals

internal class ScheduleToggleAction(private val parent: StartUpScheduleAction) : () -> Unit {
    override fun invoke() {
        if (!parent.activity.inNormalMode) {
            parent.activity.handleScheduledRideButtonToggle()
        }

        if (parent.activity.inTaxiMode && parent.activity.inNormalMode) {
            val shared: SharedPreferences =
                parent.activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
            // The flag defaults to true, so the guide keeps showing until KEY_SHOW_INFO_1 is
            // stored as false.
            parent.activity.showHowToUse =
                shared.getBoolean(Globals.KEY_SHOW_INFO_1, true)
            if (parent.activity.showHowToUse) parent.activity.showHowToUse()
        }
    }
}
