/*
 * Submits the fare view.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

import io.gallafen.android.client.R

import kotlin.jvm.internal.Ref

internal class FareViewClickListener(val callback: (cancel: Boolean,
                                                    fare: EditText,
                                                    onlyMe: Boolean,
                                                    dialog: AlertDialog) -> Unit,
                                     val viewRef: Ref.ObjectRef<View>,
                                     val onlyMeIsChecked: Ref.BooleanRef,
                                     val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // cancel is false, and the raw EditText is passed with the current only-me flag; the
        // dialog stays open unless the callback dismisses it.
        callback(false, viewRef.element.findViewById<EditText>(R.id.fare_view_et_fare), onlyMeIsChecked.element, dialog)
    }
}
