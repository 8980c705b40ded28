/*
 * Closes the given dialog on click, then runs handlerFunc if one was passed; with a null handler
 * the click only closes it.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

internal class AlertWhyYouCancelListener(private val dialog: AlertDialog, private val handlerFunc: (() -> Unit)?) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
        handlerFunc?.invoke()
    }
}
