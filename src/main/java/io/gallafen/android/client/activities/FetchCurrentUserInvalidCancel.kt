/*
 * This is the close action of the invalid-user alert. It cancels the outer activity with fixed
 * arguments.
 */
package io.gallafen.android.client.activities

internal class FetchCurrentUserInvalidCancel(private val outer: FetchCurrentUserCallback) : () -> Unit {
  override fun invoke() {
    outer.activity.cancel(false, false, null, true)
  }
}
