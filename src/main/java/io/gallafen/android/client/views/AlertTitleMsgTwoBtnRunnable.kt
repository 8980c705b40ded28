/*
 * Builds and shows a non-cancelable dialog with a title, an optional message and two labelled
 * buttons with start-side icons. The choice goes to leftBtnTapped as true for the left button and
 * false for the right. Because back and outside taps cannot close the dialog, the only way out is
 * through one of the buttons.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View

import io.gallafen.android.client.R
import kotlinx.android.synthetic.main.alert_title_msg_two_btn.view.*

internal class AlertTitleMsgTwoBtnRunnable(private val context: Context, private val title: String, private val msg: String?, private val btnRight: String, private val btnLeft: String, private val btnRightDrawable: Int, private val btnLeftDrawable: Int, private val leftBtnTapped: (leftBtnTapped: Boolean) -> Unit) : Runnable {

    override fun run() {
        val dialogBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.alert_title_msg_two_btn, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)

        dialogView.alert_title_msg_two_btn_title_tv.text = title
        dialogView.alert_title_msg_two_btn_msg_tv.text = msg
        dialogView.alert_title_msg_two_btn_btn_right.text = btnRight
        dialogView.alert_title_msg_two_btn_btn_left.text = btnLeft

        // Each drawable id fills the left slot of setCompoundDrawablesWithIntrinsicBounds, and the
        // other slots get 0, so they show no icon.
        dialogView.alert_title_msg_two_btn_btn_right.setCompoundDrawablesWithIntrinsicBounds(btnRightDrawable, 0, 0, 0)
        dialogView.alert_title_msg_two_btn_btn_left.setCompoundDrawablesWithIntrinsicBounds(btnLeftDrawable, 0, 0, 0)
        // A null message hides the text view entirely, so no empty gap is left between the title
        // and the buttons.
        if (msg == null) {
            dialogView.alert_title_msg_two_btn_msg_tv.visibility = View.GONE
        }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()

        // Each listener dismisses the dialog before calling back, so it is gone by the time the
        // caller's code runs.
        dialogView.alert_title_msg_two_btn_btn_left.setOnClickListener {
            alertDialog.dismiss()
            leftBtnTapped(true)
        }
        dialogView.alert_title_msg_two_btn_btn_right.setOnClickListener {
            alertDialog.dismiss()
            leftBtnTapped(false)
        }
    }
}
