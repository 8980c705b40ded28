/*
 * Error callback for cancel that ignores any error string passed in.
 */
package io.gallafen.android.client.activities

internal object CancelEmptyCallback : (String?) -> Unit {
    override fun invoke(error: String?) {
        // do nothing
    }
}
