/*
 * Builds and shows a one-button dialog with a title and a message when run, so it can be posted to
 * a handler or another thread. Passing a callback makes the dialog non-cancelable, so the user can
 * leave only through the button, which runs the callback. Without a callback, back and outside
 * taps may close the dialog.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater

import io.gallafen.android.client.R
import kotlinx.android.synthetic.main.alert_title_msg.view.*

internal class AlertTitleMsgRunnable(private val context: Context, private val callback: (() -> Unit)? = null, private val title: String, private val msg: String) : Runnable {

    override fun run() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.alert_title_msg, null)
        dialogBuilder.setView(dialogView)
        if (callback != null) {
            dialogBuilder.setCancelable(false)
        }
        dialogView.alert_title_msg_title_tv.text = title
        dialogView.alert_title_msg_msg_tv.text = msg

        val alertDialog = dialogBuilder.create()
        alertDialog.show()

        dialogView.alert_title_msg_btn.setOnClickListener {
            alertDialog.dismiss()
            callback?.invoke()
        }
    }
}
