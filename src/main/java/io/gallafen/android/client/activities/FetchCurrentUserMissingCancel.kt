/*
 * This is the close action of the missing-user alert. It cancels the outer activity with fixed
 * arguments.
 */
package io.gallafen.android.client.activities

internal class FetchCurrentUserMissingCancel(private val outer: FetchCurrentUserCallback) : () -> Unit {
  override fun invoke() {
    outer.activity.cancel(false, false, null, true)
  }
}
