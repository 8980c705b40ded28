/*
 * Reads the typed amount from the held view and sends it to the callback with the current
 * kilometer choice and the dialog.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

import io.gallafen.android.client.R

import kotlin.jvm.internal.Ref

internal class KmOfferFareConfirmClickListener(val viewRef:Ref.ObjectRef<View>, val callback:(Boolean,Boolean,String,AlertDialog) -> Unit, val kilometerIsSelected:Ref.BooleanRef, val dialog:AlertDialog) : View.OnClickListener {

    override fun onClick(p0: View?) {

        // The text is passed as typed, so it can be empty, and it is still read when the kilometer
        // option has hidden the field.
        val amount = viewRef.element!!.findViewById<EditText>(R.id.fare_view_km_offer_msg_fare).text.toString()
        // true marks the confirm path; the back listener sends false.
        callback(true,kilometerIsSelected.element,amount,dialog)

    }
}
