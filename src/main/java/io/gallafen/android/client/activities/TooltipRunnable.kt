/*
 * Runs as the first step of the tooltip sequence. It replaces the submit tooltip with a
 * move-the-map tooltip over btn_null, then runs MarkerTooltipRunnable after 6000 ms.
 */
package io.gallafen.android.client.activities

import android.os.Handler
import android.view.Gravity
import android.widget.Button
import io.gallafen.android.client.R

class TooltipRunnable(val activity: MapsActivity) : Runnable {
    override fun run() {
        activity.onSubmitClickedTooltip?.dismiss()
        activity.onMapMoveTooltip = activity.showTooltip(activity.findViewById<Button>(R.id.btn_null), Gravity.TOP, activity.getString(R.string.Move_map_to_END_location))
        Handler().postDelayed(MarkerTooltipRunnable(this), 6000)
    }
}
