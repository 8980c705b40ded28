/*
 * Sends a decline event with false, an empty date in place of the accept path's date, the fare
 * EditText and the dialog. Dismissing the dialog is left to the callback.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

import io.gallafen.android.client.R

import kotlin.jvm.internal.Ref

internal class OfferDeclineClickListener(val callback:(Boolean,String,EditText,AlertDialog) -> Unit,val viewRef:Ref.ObjectRef<View>, val dialog:AlertDialog):View.OnClickListener {

    override fun onClick(p0: View?) {
        callback(false,"",viewRef.element!!.findViewById<EditText>(R.id.alert_offer_et_fare), dialog )
    }
}
