// Stand-in for com.tooltip's Tooltip (not served here): a PopupWindow with a rounded text bubble
// placed at the chosen side of its anchor view.
package com.tooltip

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class Tooltip private constructor(builder: Builder) {

    private val anchorView: View = builder.anchorView
    private val gravity: Int = builder.gravity
    private val contentView: TextView = TextView(anchorView.context)
    private val popupWindow: PopupWindow
    private var wanted = false

    init {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f,
            anchorView.resources.displayMetrics).toInt()
        contentView.text = builder.text
        contentView.setTextColor(builder.textColor)
        contentView.setPadding(padding, padding, padding, padding)
        contentView.background = GradientDrawable().apply {
            setColor(builder.backgroundColor)
            cornerRadius = builder.cornerRadius
        }
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.setBackgroundDrawable(ColorDrawable(0))
        popupWindow.isOutsideTouchable = builder.cancelable
        if (builder.dismissOnClick) {
            contentView.setOnClickListener { dismiss() }
        }
    }

    val isShowing: Boolean
        get() = popupWindow.isShowing

    /** Shown once the anchor is laid out (posted to it), if it is still on screen then. */
    fun show() {
        if (isShowing) return
        wanted = true
        anchorView.post {
            if (wanted && !isShowing && anchorView.isShown) {
                contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val w = contentView.measuredWidth
                val h = contentView.measuredHeight
                // showAsDropDown puts the popup's top left at the anchor's bottom left.
                when (gravity) {
                    Gravity.TOP -> popupWindow.showAsDropDown(anchorView, (anchorView.width - w) / 2, -(anchorView.height + h))
                    Gravity.START, Gravity.LEFT -> popupWindow.showAsDropDown(anchorView, -w, -(anchorView.height + h) / 2)
                    Gravity.END, Gravity.RIGHT -> popupWindow.showAsDropDown(anchorView, anchorView.width, -(anchorView.height + h) / 2)
                    else -> popupWindow.showAsDropDown(anchorView, (anchorView.width - w) / 2, 0)
                }
            }
        }
    }

    fun dismiss() {
        wanted = false
        popupWindow.dismiss()
    }

    class Builder(internal val anchorView: View) {
        internal var text: CharSequence = ""
        internal var textColor: Int = 0xFFFFFFFF.toInt()
        internal var backgroundColor: Int = 0xFF616161.toInt()
        internal var gravity: Int = Gravity.BOTTOM
        internal var cornerRadius: Float = 0f
        internal var dismissOnClick: Boolean = false
        internal var cancelable: Boolean = false

        fun setText(text: CharSequence): Builder { this.text = text; return this }

        fun setTextColor(color: Int): Builder { textColor = color; return this }

        fun setBackgroundColor(color: Int): Builder { backgroundColor = color; return this }

        fun setGravity(gravity: Int): Builder { this.gravity = gravity; return this }

        fun setCornerRadius(radius: Float): Builder { cornerRadius = radius; return this }

        fun setDismissOnClick(dismissOnClick: Boolean): Builder { this.dismissOnClick = dismissOnClick; return this }

        fun setCancelable(cancelable: Boolean): Builder { this.cancelable = cancelable; return this }

        fun build(): Tooltip = Tooltip(this)

        fun show(): Tooltip = build().also { it.show() }
    }
}
