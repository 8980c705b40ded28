/*
 * This is the last step of the new-ride chain. It toggles the scheduled-ride button only outside
 * normal mode.
 */
package io.gallafen.android.client.activities

internal class DriverFinishedWhenAction(private val mapsActivity: MapsActivity) : () -> Unit {
  override fun invoke() {
    if (!mapsActivity.inNormalMode) {
      mapsActivity.handleScheduledRideButtonToggle()
    }
  }
}
