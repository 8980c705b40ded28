/*
 * This is the second step after a finished ride. It asks when the new ride starts, and
 * DriverFinishedWhenAction handles the choice.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R

internal class DriverFinishedStartRideAction(private val outer: DriverFinishedCallback) : () -> Unit {
  override fun invoke() {
    outer.mapsActivity.alertSelectWhen(outer.mapsActivity.getString(R.string.When_will_you_start_the_ride), DriverFinishedWhenAction(outer.mapsActivity))
  }
}
