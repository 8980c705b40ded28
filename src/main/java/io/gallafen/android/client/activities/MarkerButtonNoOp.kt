/*
 * A callback that accepts a nullable string, ignores it and does nothing.
 */
package io.gallafen.android.client.activities

object MarkerButtonNoOp : Function1<String?, Unit> {
    override fun invoke(s: String?) {}
}
