/*
 * The success value is ignored. It stores the chosen date and the integer fare on
 * Shared.currentClient, then dismisses the dialog.
 */
package io.gallafen.android.client.activities

import android.support.v7.app.AlertDialog

import io.gallafen.android.client.shared.Shared

import kotlin.jvm.internal.Ref

internal class DateTimePickerSubmitCallback(private val date: String, private val fare: Ref.ObjectRef<String>, private val dialog: AlertDialog) : (Boolean) -> Unit {
  override fun invoke(success: Boolean) {
    Shared.currentClient.date = date
    // A fare string that is not an integer makes toInt throw NumberFormatException.
    Shared.currentClient.cost = this.fare.element.toInt()
    dialog.dismiss()
  }
}
