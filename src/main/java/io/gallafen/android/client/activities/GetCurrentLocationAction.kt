/*
 * A singleton action that takes no arguments; its invoke does nothing.
 */
package io.gallafen.android.client.activities

internal object GetCurrentLocationAction : () -> Unit {
  override fun invoke() {
  }
}
