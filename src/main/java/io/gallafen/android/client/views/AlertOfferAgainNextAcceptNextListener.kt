/*
 * Dismisses the dialog, then calls the handler with 0; the sibling listeners send 1 and 2.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

internal class AlertOfferAgainNextAcceptNextListener(val dialog:AlertDialog, val handlerFunc:(Int) -> Unit) : View.OnClickListener {

    override fun onClick(p0: View?) {
        dialog.dismiss()
        handlerFunc(0)
    }
}
