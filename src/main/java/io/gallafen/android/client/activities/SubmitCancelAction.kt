package io.gallafen.android.client.activities

/**
 * Cancels the ride with cancel()'s defaults.
 */
internal class SubmitCancelAction(private val parent: SubmitButtonCallback) : () -> Unit {
    override fun invoke() =
        parent.activity.cancel()
}
