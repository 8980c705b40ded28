/*
 * Dismisses the dialog before calling the handler with 2; the sibling listeners send 0 and 1.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

internal class AlertOfferAgainNextAcceptAcceptListener(val dialog:AlertDialog, val handlerFunc:(Int) -> Unit) : View.OnClickListener {

    override fun onClick(p0: View?) {
        dialog.dismiss()
        handlerFunc(2)
    }
}
