/*
 * Dismisses the dialog and then reports status 1 to the callback, so the dialog is already closing
 * when the callback runs.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

internal class AlertAdjustLocationWaitWaitListener(val dialog: AlertDialog,
                                                val callback: (status: Int) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        callback(1)
    }
}
