/*
 * Handles the fare dialog's outcome. A submit passes the fare field, the only-me choice and the
 * dialog to the activity's fare handler. Any other outcome dismisses the dialog, clears the scene
 * and asks again how to start.
 */
package io.gallafen.android.client.activities

import android.support.v7.app.AlertDialog
import android.widget.EditText
import io.gallafen.android.client.R

class FareViewCallback(val parent: StartCallback) :
    (Boolean, EditText, Boolean, AlertDialog) -> Unit {
    override fun invoke(isSubmit: Boolean, txtFare: EditText, onlyMeIsChecked: Boolean, dialog: AlertDialog) {
        if (isSubmit) {
            // This path always passes an empty string, null and false for the remaining arguments.
            parent.activity.handleFareSubmitButton(
                "",
                txtFare,
                onlyMeIsChecked,
                dialog,
                null,
                false
            )
        } else {
            dialog.dismiss()
            parent.activity.clearScene()
            // StartSelectWhenCallback receives the new choice, with this callback as its parent.
            parent.activity.alertSelectMode(
                parent.activity.getString(R.string.Select_an_option_to_start),
                StartSelectWhenCallback(this)
            )
        }
    }
}
