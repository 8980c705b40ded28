package io.gallafen.android.client.activities

/**
 * Cancels the ride with cancel()'s defaults.
 */
internal class StartUpCancelAction(private val parent: StartUpDriverCallback) : () -> Unit {
    override fun invoke() = parent.activity.cancel()
}
