/*
 * A singleton handler that takes a fare string, which may be null, and does nothing.
 */
package io.gallafen.android.client.activities

internal object FareSubmitIgnoreText : (String?) -> Unit {
  override fun invoke(fare: String?) {
  }
}
