/*
 * Passes a confirm event to the callback with true, the fare field, the current only-me flag and
 * the dialog.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

import io.gallafen.android.client.R

import kotlin.jvm.internal.Ref

internal class FareViewConfirmClickListener(val callback:(Boolean,EditText,Boolean,AlertDialog) -> Unit, val viewRef:Ref.ObjectRef<View>, val onlyMeIsChecked:Ref.BooleanRef,val dialog:AlertDialog) :View.OnClickListener {

    override fun onClick(p0: View?) {

        // The view must be stored in viewRef before any click, or the !! throws.
        callback(true,viewRef.element!!.findViewById(R.id.fare_view_et_fare) ,onlyMeIsChecked.element,dialog)

    }
}
