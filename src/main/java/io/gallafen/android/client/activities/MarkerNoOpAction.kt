/*
 * A shared callback that takes no arguments; invoking it does nothing.
 */
package io.gallafen.android.client.activities

object MarkerNoOpAction : Function0<Unit> {
    override fun invoke() {}
}
