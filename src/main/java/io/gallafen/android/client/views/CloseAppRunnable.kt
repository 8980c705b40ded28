/*
 * Shows a blocking message dialog with a single button that dismisses it and then calls the
 * callback. All the work happens in run(), and Android views must be touched on the UI thread, so
 * the runnable has to be run there.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import io.gallafen.android.client.R

internal class CloseAppRunnable(val context: Context,
                                val msg: String,
                                val callback: () -> Unit): Runnable {
    override fun run() {
        val builder1 = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val layout = LayoutInflater.from(context).inflate(R.layout.alert_close_app, null)
        builder1.setView(layout)
        // With cancel turned off, back or outside taps cannot close the dialog, so the button is
        // the only way out and the callback is always reached through it.
        builder1.setCancelable(false)
        val tv = layout.findViewById<TextView>(R.id.alert_close_app_tv)
        tv.text = msg
        val dialog = builder1.create()
        dialog.show()
        val close = layout.findViewById<Button>(R.id.alert_close_app_btn)
        // The listener is set after show() on the same inflated layout, which is the view the
        // dialog displays.
        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                callback()
            }
        })
    }
}
