/*
 * Updates the handler's activity once a boolean result arrives. It shows addresses only when the
 * flag is true, always refreshes the current user's addresses, then reveals the marker button and
 * hides the progress indicator.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.shared.Shared

class MarkerShowCallback(
    private val handler: MarkerButtonHandler
) : Function1<Boolean, Unit> {
    override fun invoke(addressesExist: Boolean) {
        if (addressesExist) handler.activity.showAddressesOnScreen()
        handler.activity.setCurrentUserAddresses()
        // The submit button appears only when the shared client's cost is zero. The tooltip set
        // also requires all three activity flags to be true.
        if (Shared.currentClient.cost == 0) {
            val btnSubmit = handler.activity.findViewById<android.widget.Button>(io.gallafen.android.client.R.id.btn_submit)
            btnSubmit.visibility = android.view.View.VISIBLE
            if (handler.activity.showHowToUse && handler.activity.inTaxiMode && handler.activity.inNormalMode) {
                handler.activity.showTooltipSet()
            }
        }
        val btnMarker = handler.activity.findViewById<android.widget.Button>(io.gallafen.android.client.R.id.btn_marker)
        btnMarker.visibility = android.view.View.VISIBLE
        val indicator = handler.activity.findViewById<android.widget.ProgressBar>(io.gallafen.android.client.R.id.indicator)
        indicator.visibility = android.view.View.GONE
    }
}
