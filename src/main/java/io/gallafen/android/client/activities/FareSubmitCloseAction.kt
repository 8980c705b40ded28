/*
 * When invoked, it calls the activity's cancel(false, false, null, true).
 */
package io.gallafen.android.client.activities

internal class FareSubmitCloseAction(private val activity: MapsActivity) : () -> Unit {
  override fun invoke() {
    activity.cancel(false, false, null, true)
  }
}
