/*
 * Error callback that discards any string it receives, null included.
 */
package io.gallafen.android.client.activities

internal object AcceptOfferDenyRequestDialogCallback : (String?) -> Unit {
    override fun invoke(error: String?) {
        // do nothing
    }
}
