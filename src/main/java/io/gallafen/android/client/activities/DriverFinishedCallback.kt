/*
 * Given the rating for a finished ride, it clears the scene and recalculates the driver's rating.
 * It then offers a new ride through DriverFinishedStartRideAction.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.R

internal class DriverFinishedCallback(val mapsActivity: MapsActivity, private val driverUid: String) : (Int) -> Unit {
  override fun invoke(rating: Int) {
    mapsActivity.clearScene()
    mapsActivity.recalculateDriverRating(rating, driverUid)
    mapsActivity.alertSelectMode(mapsActivity.getString(R.string.Start_a_new_ride), DriverFinishedStartRideAction(this))
  }
}
