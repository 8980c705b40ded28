/*
 * Turns the choice in the driver-finished radio group into a score and reveals the submit button
 * once any choice is made.
 */
package io.gallafen.android.client.views

import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import io.gallafen.android.client.R

import kotlin.jvm.internal.Ref

internal class DriverFinishedCheckedChangeListener(val viewRef: Ref.ObjectRef<View>,
                                                   val score: Ref.IntRef) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // The checked button is found by id inside the group so its position can be used instead
        // of its id.
        val radioButton = viewRef.element.findViewById<RadioGroup>(R.id.alert_driver_finished_rg).findViewById<View>(checkedId)
        val index = viewRef.element.findViewById<RadioGroup>(R.id.alert_driver_finished_rg).indexOfChild(radioButton)
        // The position maps to the score in reverse: position 0 gives 3, 1 gives 2 and 2 gives 1;
        // any other value, including -1 when the button is not found, gives 3.
        when (index) {
            1 -> score.element = 2
            2 -> score.element = 1
            else -> score.element = 3
        }
        // The button stays shown after the first choice, and the score in the Ref is only read
        // when it is clicked.
        viewRef.element.findViewById<Button>(R.id.alert_driver_finished_btn).visibility = View.VISIBLE
    }
}
