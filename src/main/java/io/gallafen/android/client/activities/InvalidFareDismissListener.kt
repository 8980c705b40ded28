/*
 * Click listener that only dismisses the dialog it was built with.
 */
package io.gallafen.android.client.activities

import android.support.v7.app.AlertDialog
import android.view.View

internal class InvalidFareDismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
