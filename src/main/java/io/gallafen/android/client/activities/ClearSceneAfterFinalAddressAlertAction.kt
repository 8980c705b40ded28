/*
 * It sets the Network alert flag back to true, then clears the scene of the outer callback's
 * activity.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.network.Network

internal class ClearSceneAfterFinalAddressAlertAction(private val outer: CurrentClientFinalAddressCallback) : () -> Unit {
  override fun invoke() {
    Network.invoke_pls_spec_village_counter_alert = true
    outer.activity.clearScene()
  }
}
