/*
 * Dismisses the dialog first, then calls the handler with 1; the other two listeners send 0 and 2.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

internal class AlertOfferAgainNextAcceptOfferAgainListener(val dialog:AlertDialog, val handlerFunc:(Int) -> Unit) : View.OnClickListener {

    override fun onClick(p0: View?) {
        dialog.dismiss()
        handlerFunc(1)
    }
}
