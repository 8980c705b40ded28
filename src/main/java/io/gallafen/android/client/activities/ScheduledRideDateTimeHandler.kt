/*
 * Handles the date-time dialog's outcome. On submit, it passes the field, date and dialog to the
 * activity. Otherwise, it clears the scene and prompts for a mode again.
 */
package io.gallafen.android.client.activities

class ScheduledRideDateTimeHandler(
    val activity: MapsActivity
) : Function4<Boolean, android.widget.EditText?, String?, android.support.v7.app.AlertDialog, Unit> {
    override fun invoke(
        isSubmit: Boolean,
        editText: android.widget.EditText?,
        date: String?,
        dialog: android.support.v7.app.AlertDialog
    ) {
        if (isSubmit) {
            // Both editText and date are non-null asserted, so a submit with either one null
            // throws.
            activity.handleDateTimePickerSubmitBtn(editText!!, date!!, dialog)
        } else {
            activity.clearScene()
            val msg = activity.getString(io.gallafen.android.client.R.string.Select_an_option_to_start)
            activity.alertSelectMode(msg, ScheduledRideDateTimeStartAction(this))
        }
    }
}
