/*
 * A shared callback that takes no arguments; invoking it has no effect.
 */
package io.gallafen.android.client.activities

object MarkerOutsideAreaNoOpAction : Function0<Unit> {
    override fun invoke() {}
}
