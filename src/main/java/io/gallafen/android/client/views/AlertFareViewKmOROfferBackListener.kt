/*
 * Reports the back tap to the callback with false, the current kilometer choice, an empty amount
 * and the dialog.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

internal class AlertFareViewKmOROfferBackListener(val callback:(Boolean,Boolean,String,AlertDialog) -> Unit,val kilometerIsSelected:Ref.BooleanRef, val dialog:AlertDialog) : View.OnClickListener {

    override fun onClick(p0: View?) {

        callback(false,kilometerIsSelected.element,"",dialog)

    }
}
