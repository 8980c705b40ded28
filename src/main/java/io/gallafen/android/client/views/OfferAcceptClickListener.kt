/*
 * Sends an accept event to the callback with true, the date given at construction, the fare
 * EditText from the held view and the dialog.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

import io.gallafen.android.client.R

import kotlin.jvm.internal.Ref

internal class OfferAcceptClickListener(val callback:(Boolean,String,EditText,AlertDialog) -> Unit, val date:String, val viewRef:Ref.ObjectRef<View>, val dialog:AlertDialog):View.OnClickListener {

    override fun onClick(p0: View?) {
        callback(true,date,viewRef.element!!.findViewById<EditText>(R.id.alert_offer_et_fare), dialog )

    }
}
