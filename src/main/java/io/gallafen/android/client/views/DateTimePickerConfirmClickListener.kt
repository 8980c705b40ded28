/*
 * Reports a confirmed date-time picker choice with ok = true.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

import io.gallafen.android.client.R
import io.gallafen.android.client.activities.MapsActivity

import java.util.Date

import kotlin.jvm.internal.Ref

internal class DateTimePickerConfirmClickListener(private val customDate: Ref.ObjectRef<Date>,
                                                  private val callback: (ok: Boolean,
                                                                         fare: EditText?,
                                                                         dateTime: String?,
                                                                         dialog: AlertDialog) -> Unit,
                                                  private val viewRef: Ref.ObjectRef<View>,
                                                  private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // customDate.element must hold a Date when this is clicked; it is formatted with the
        // shared formatter from MapsActivity.
        val dateTime = MapsActivity.dateFormatter.format(customDate.element)
        // The fare EditText itself is passed, not its text, so the callback reads and checks the
        // value; the dialog is not dismissed, so it stays open unless the callback closes it.
        callback(true, viewRef.element.findViewById<EditText>(R.id.date_time_picker_et_fare), dateTime, dialog)
    }
}
