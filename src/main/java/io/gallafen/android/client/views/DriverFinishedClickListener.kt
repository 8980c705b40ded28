/*
 * Closes the driver-finished dialog and passes on the score that the radio listener last wrote
 * into the shared Ref.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

internal class DriverFinishedClickListener(val dialog: AlertDialog,
                                           val callback: (score: Int) -> Unit,
                                           val score: Ref.IntRef) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        // The score is read after the dismiss, at click time, so it is the value from the most
        // recent radio change.
        callback(score.element)
    }
}
