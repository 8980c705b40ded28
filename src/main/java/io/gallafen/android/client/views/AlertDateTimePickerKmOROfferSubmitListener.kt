/*
 * Collects the chosen date, kilometer flag and typed fare when the submit button is clicked, and
 * hands them to the callback with ok = true.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

import io.gallafen.android.client.R
import io.gallafen.android.client.activities.MapsActivity

import java.util.Date

import kotlin.jvm.internal.Ref

/**
 * The Ref fields are read only at click time, so they carry whatever was last written into the
 * same Ref objects, such as by the date-changed and radio-button listeners.
 */
internal class AlertDateTimePickerKmOROfferSubmitListener(private val customDate: Ref.ObjectRef<Date>,
                                       val viewRef: Ref.ObjectRef<View>,
                                       private val callback: (isOK: Boolean,
                                                              isKmRide: Boolean,
                                                              dateTime: String,
                                                              minFare: String,
                                                              dialog: AlertDialog) -> Unit,
                                       private val kilometerIsSelected: Ref.BooleanRef,
                                       val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // customDate.element must already hold a Date, because it is formatted with the shared
        // formatter from MapsActivity.
        val dateTime = MapsActivity.dateFormatter.format(customDate.element)
        // The fare is passed on as raw text with no check, so it may be empty, for example when
        // the kilometer option hid the field; viewRef.element must be a view that contains this
        // field.
        val minFare = viewRef.element.findViewById<EditText>(R.id.fare_view_km_offer_msg_fare).text.toString()
        // The dialog is not dismissed here, so it stays open unless the callback closes it.
        callback(true, kilometerIsSelected.element, dateTime, minFare, dialog)
    }
}
