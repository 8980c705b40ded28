/*
 * Turns touches in an EditText's left padding into clicks on its left drawable, calling onClicked
 * on ACTION_UP.
 */
package io.gallafen.android.client.extensions

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

@SuppressLint("ClickableViewAccessibility")
fun EditText.onLeftDrawableClicked(onClicked: (EditText) -> Unit){

    setOnTouchListener(object : View.OnTouchListener{
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {

            if(v is EditText){
                // Touch lies within the left padding, where the left drawable is drawn
                if(event!!.x <= v.totalPaddingLeft){

                    if(event.action == MotionEvent.ACTION_UP) {
                        onClicked(this@onLeftDrawableClicked)
                    }
                    // Consuming every event in that strip, down and move included, keeps the
                    // EditText's own touch handling from seeing them.
                    return true
                }
            }

            return false
        }
    })
}
