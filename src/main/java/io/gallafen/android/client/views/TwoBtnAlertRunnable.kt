/*
 * Shows a dialog that cannot be cancelled by back presses or outside taps. It has a message and
 * two buttons, each with a label and a left icon. The tap is reported as a Boolean: true for the
 * left button and false for the right. Each tap dismisses the dialog before calling the callback.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import io.gallafen.android.client.R

internal class TwoBtnAlertRunnable(val context:Context, val msg:String,val btn_left:String, val btn_right:String, val btn_left_drwable:Int, val btn_right_drwable:Int, val leftBtnTapped:(Boolean) -> Unit) : Runnable {

   override fun run() {

       val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
       val dialogView = LayoutInflater.from(context).inflate(R.layout.alert_two_btn, null)
       builder.setView(dialogView)
       builder.setCancelable(false)
       dialogView.findViewById<TextView>(R.id.alert_two_btn_tv).text = msg
       dialogView.findViewById<Button>(R.id.alert_two_btn_btn_left).text = btn_left
       dialogView.findViewById<Button>(R.id.alert_two_btn_btn_right).text = btn_right
       // The drawable goes in the left slot only, and 0 in a slot means no drawable. Passing 0 for
       // btn_left_drwable therefore leaves the button without an icon.
       dialogView.findViewById<Button>(R.id.alert_two_btn_btn_left).setCompoundDrawablesWithIntrinsicBounds(btn_left_drwable, 0, 0, 0);
       dialogView.findViewById<Button>(R.id.alert_two_btn_btn_right).setCompoundDrawablesWithIntrinsicBounds(btn_right_drwable, 0, 0, 0);

       val dialog = builder.create()
       dialog.show()

       dialogView.findViewById<Button>(R.id.alert_two_btn_btn_left).setOnClickListener {

           dialog.dismiss()
           leftBtnTapped(true)
       }

       dialogView.findViewById<Button>(R.id.alert_two_btn_btn_right).setOnClickListener {

           dialog.dismiss()
           leftBtnTapped(false)
       }

       return
   }

}
