/*
 * Shows a dialog with a title text and one button that cannot be cancelled by back presses or
 * outside taps. A tap on the button dismisses the dialog and then runs the given handlers.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import io.gallafen.android.client.R

internal class TitleBtnAlertRunnable(val context:Context, val title:String, val btnTitle:String, val handlerFunc1Arg:((Any) -> Unit)?, val arg:Any?, val handlerFunc0Arg:(() -> Unit)?) : Runnable {

    override fun run() {

        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.alert_title, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val textView = dialogView.findViewById<TextView>(R.id.alert_title_tv)
        textView.text = title
        val button = dialogView.findViewById<Button>(R.id.alert_title_btn)
        button.text = btnTitle
        val dialog = builder.create()
        dialog.show()
        dialogView.findViewById<Button>(R.id.alert_title_btn).setOnClickListener {

            dialog.dismiss()
            // The one-argument handler runs only when both it and arg are non-null. The
            // no-argument handler is checked on its own afterwards, so passing both calls both,
            // and passing neither only closes the dialog.
            if(handlerFunc1Arg != null && arg != null) {

                handlerFunc1Arg.invoke(arg)
            }

            if(handlerFunc0Arg != null){

                handlerFunc0Arg.invoke()
            }

        }

    }



}
