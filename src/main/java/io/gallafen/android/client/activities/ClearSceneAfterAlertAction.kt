/*
 * Runs from the address alert's OK button: it sets the Network alert flag back to true, then
 * clears the map scene.
 */
package io.gallafen.android.client.activities

import io.gallafen.android.client.network.Network

internal class ClearSceneAfterAlertAction(private val outer: CurrentClientAddressCallback) : () -> Unit {
  override fun invoke() {
    Network.invoke_pls_spec_village_counter_alert = true
    outer.activity.clearScene()
  }
}
