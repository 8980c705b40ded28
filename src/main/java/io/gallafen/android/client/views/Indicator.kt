package io.gallafen.android.client.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater

import io.gallafen.android.client.R

object Indicator {

    fun show(context: Context) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.indicator, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        // Keeps only the latest dialog: a second show() first closes the one it replaces, so
        // dismiss() leaves none on screen.
        dialog?.dismiss()
        dialog = dialogBuilder.create()
        dialog?.show()
    }

    private var dialog: AlertDialog? = null

    fun dismiss() {
        dialog?.dismiss()
    }
}
