/*
 * Builds and shows a dialog with a message and three labelled buttons, then reports the tapped
 * button to the callback as 0, 1 or 2. Each button dismisses the dialog before it calls the
 * callback. Because run inflates views and shows a dialog, it must run on the UI thread, for
 * example when posted to a handler or passed to runOnUiThread.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import io.gallafen.android.client.R

internal class ThreeBtnAlertRunnable(val context:Context, val msg:String, val btn_0:String, val btn_1:String, val btn_2:String,val callback:(Int) -> Unit) : Runnable {

    override fun run() {

        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.alert_three_btn, null)
        builder.setView(dialogView)
        // Back presses and outside taps cannot close the dialog, so only a button tap ends it and
        // fires the callback.
        builder.setCancelable(false)
        dialogView.findViewById<TextView>(R.id.alert_three_btn_tv).text = msg
        dialogView.findViewById<Button>(R.id.alert_three_btn_btn_0).text = btn_0
        dialogView.findViewById<Button>(R.id.alert_three_btn_btn_1).text = btn_1
        dialogView.findViewById<Button>(R.id.alert_three_btn_btn_2).text = btn_2
        val dialog = builder.create()
        dialog.show()

        dialogView.findViewById<Button>(R.id.alert_three_btn_btn_0).setOnClickListener {

            dialog.dismiss()
            callback(0)
        }

        dialogView.findViewById<Button>(R.id.alert_three_btn_btn_1).setOnClickListener {

            dialog.dismiss()
            callback(1)
        }

        dialogView.findViewById<Button>(R.id.alert_three_btn_btn_2).setOnClickListener {

            dialog.dismiss()
            callback(2)
        }

        return
    }


}
