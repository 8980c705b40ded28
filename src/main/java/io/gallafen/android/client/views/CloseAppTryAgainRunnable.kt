/*
 * Shows a blocking dialog with a title and two buttons. Each button dismisses the dialog and then
 * calls the callback once: "try again" passes true and "close app" passes false. run() builds and
 * shows the views, so it has to run on the UI thread.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import io.gallafen.android.client.R

internal class CloseAppTryAgainRunnable(val context: Context,
                                        val title: String,
                                        val callback: (tryAgain: Boolean) -> Unit): Runnable {
    override fun run() {
        val builder1 = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val layout = LayoutInflater.from(context).inflate(R.layout.alert_close_app_try_again, null)
        builder1.setView(layout)
        // Cancel is turned off so back or outside taps cannot close the dialog, which means every
        // way out goes through one of the two buttons.
        builder1.setCancelable(false)
        val tvTitle = layout.findViewById<TextView>(R.id.alert_close_app_try_again_title_tv)
        tvTitle.text = title
        val dialog = builder1.create()
        dialog.show()
        val tryAgain = layout.findViewById<Button>(R.id.alert_close_app_try_again_try_again_btn)
        // Retry path: the caller receives true after the dialog is gone.
        tryAgain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                callback(true)
            }
        })
        val closeApp = layout.findViewById<Button>(R.id.alert_close_app_try_again_close_app_btn)
        // Exit path: the caller receives false after the dialog is gone.
        closeApp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                callback(false)
            }
        })
    }
}
