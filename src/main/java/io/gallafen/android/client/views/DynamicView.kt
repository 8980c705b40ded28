/*
 * Compound view that inflates custom_view into itself. It tracks a checkbox state in cbChecked and
 * forwards taps on the ok control to the one registered OnOkClickListener.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import io.gallafen.android.client.R
import kotlinx.android.synthetic.main.custom_view.view.*

class DynamicView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var cbChecked: Boolean = false
    private var onOkClickListener: OnOkClickListener? = null

    fun setOnOkClickListener(onOkClickListener: OnOkClickListener) {
        this.onOkClickListener = onOkClickListener
    }

    interface OnOkClickListener {
        fun onOkClick()
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.custom_view, this, true)

        view.custom_view_cb.setOnClickListener {
            // cbChecked starts false and flips on every click; the checkbox widget's own state is
            // never read back.
            cbChecked = !cbChecked
        }

        view.custom_view_ok.setOnClickListener {
            // Taps made before a listener is set are dropped, and a later setOnOkClickListener
            // replaces the earlier listener.
            onOkClickListener?.onOkClick()
        }
    }
}
