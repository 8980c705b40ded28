/*
 * Runs as the second step of the tooltip sequence started by TooltipRunnable. It dismisses the
 * map-move tooltip and shows a tooltip over the marker button. After 6000 ms it dismisses that
 * tooltip and removes the how-to-use view from the maps layout.
 */
package io.gallafen.android.client.activities

import android.os.Handler
import android.view.Gravity
import android.widget.Button
import android.widget.RelativeLayout
import io.gallafen.android.client.R

class MarkerTooltipRunnable(private val owner: TooltipRunnable) : Runnable {
    override fun run() {
        owner.activity.onMapMoveTooltip?.dismiss()
        owner.activity.onMarkerClickedTooltip = owner.activity.showTooltip(owner.activity.findViewById<Button>(R.id.btn_marker), Gravity.TOP, owner.activity.getString(R.string.Click_here_to_confirm_the_END_location))
        Handler().postDelayed({
            owner.activity.onMarkerClickedTooltip?.dismiss()
            owner.activity.findViewById<RelativeLayout>(R.id.activity_maps).removeView(owner.activity.showHowToUseDV)
        }, 6000)
    }
}
