package io.gallafen.android.client.activities

/**
 * Cancels the ride and closes the app, as after the other close-app alerts.
 */
internal class SubmitCancelAction(private val parent: SubmitButtonCallback) : () -> Unit {
    override fun invoke() =
        parent.activity.cancel(closeApp = true)
}
