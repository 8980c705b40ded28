package io.gallafen.android.client.activities

/**
 * Cancels the ride and closes the app, as after the other close-app alerts.
 */
internal class StartUpCancelAction(private val parent: StartUpDriverCallback) : () -> Unit {
    override fun invoke() = parent.activity.cancel(closeApp = true)
}
