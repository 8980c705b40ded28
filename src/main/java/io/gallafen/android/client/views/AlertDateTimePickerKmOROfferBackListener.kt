/*
 * Reports a back press from the date-time and kilometer-or-offer dialog as ok = false, with empty
 * date and fare strings.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

internal class AlertDateTimePickerKmOROfferBackListener(private val callback: (ok: Boolean,
                                                              isKmRide: Boolean,
                                                              dateTime: String,
                                                              minFare: String,
                                                              dialog: AlertDialog) -> Unit,
                                       private val kilometerIsSelected: Ref.BooleanRef,
                                       val dialog: AlertDialog) : View.OnClickListener {
    /**
     * The dialog is not dismissed here but passed on, so it stays open unless the callback closes
     * it; the kilometer flag is read at click time, so it reflects the last radio choice.
     */
    override fun onClick(v: View?) {
        callback(false, kilometerIsSelected.element, "", "", dialog)
    }
}
