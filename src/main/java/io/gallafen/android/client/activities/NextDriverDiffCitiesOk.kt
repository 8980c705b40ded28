/*
 * OK handler for NextDriverDiffCities' alert; it calls the activity's cancel.
 */
package io.gallafen.android.client.activities

internal class NextDriverDiffCitiesOk(val outer: NextDriverDiffCities) : () -> Unit {

    override fun invoke() { cancelRide() }

    private fun cancelRide() { outer.activity.cancel() }
}
