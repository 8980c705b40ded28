package io.gallafen.android.client.activities

/**
 * Cancels with afterDriverCancels = true, as if the driver had cancelled.
 */
internal class StartUpCancelAction(private val parent: StartUpDriverCallback) : () -> Unit {
    override fun invoke() = parent.activity.cancel(
        afterDriverCancels = true
    )
}
