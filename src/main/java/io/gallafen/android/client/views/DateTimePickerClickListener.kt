/*
 * Handles the cancel click of the date-time picker dialog. It dismisses the dialog itself and
 * reports ok = false with no fare field and no date.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

internal class DateTimePickerClickListener(private val dialog: AlertDialog,
                                           private val callback: (ok: Boolean,
                                                                  fare: EditText?,
                                                                  dateTime: String?,
                                                                  dialog: AlertDialog) -> Unit) : View.OnClickListener {
    /**
     * Unlike the confirm listener, this one closes the dialog before calling back, so the callback
     * must not expect it to be showing.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
        callback(false, null, null, dialog)
    }
}
