/*
 * Runs the owning handler's activity cancel with closeApp set to true.
 */
package io.gallafen.android.client.activities

class DatabaseCloseAppAction(private val owner: DatabaseStatusHandler) : () -> Unit {
    override fun invoke() {
        owner.activity.cancel(closeApp = true)
    }
}
