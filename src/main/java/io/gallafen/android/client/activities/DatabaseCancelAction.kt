/*
 * Runs the owning handler's activity cancel with its default arguments.
 */
package io.gallafen.android.client.activities

class DatabaseCancelAction(private val owner: DatabaseStatusHandler) : () -> Unit {
    override fun invoke() {
        owner.activity.cancel()
    }
}
