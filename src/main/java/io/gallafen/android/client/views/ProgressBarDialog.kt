/*
 * Modal progress dialog: on creation it drops the title bar, shows progress_bar_dialog on a
 * transparent window and refuses both outside taps and back.
 */
package io.gallafen.android.client.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import io.gallafen.android.client.R

class ProgressBarDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, or the window rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.progress_bar_dialog)
        this.setCancelable(false)
        this.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Left empty so back never closes the dialog; callers have to dismiss it themselves.
     */
    override fun onBackPressed() {
        //  does nothing
    }
}
