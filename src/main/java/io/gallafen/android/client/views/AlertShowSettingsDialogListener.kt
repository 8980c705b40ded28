/*
 * Routes the chosen row of the settings dialog to a follow-up dialog: index 0 opens the language
 * picker, 1 the notification volume dialog, 2 a contact message built with contactPhone, and any
 * other index an about message with the app name and version. The settings dialog is dismissed
 * after the follow-up has been opened.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.content.DialogInterface

import io.gallafen.android.client.R
import io.gallafen.android.client.utils.Utils

class AlertShowSettingsDialogListener(private val context: Context, private val app_context: Context,
                                      private val callback: ((notificationVolume: Int) -> Unit), private val contactPhone: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            0 -> {
                //ChangeLanguage
                Alert.showChangeLanguageDialog(context, app_context)
            }
            // The chosen volume reaches the caller only through the lambda passed here, which
            // forwards it to callback.
            1 -> {
                //ChangeNotificationVolume
                Alert.showChangeNotificationVolume(context) { notificationVolume ->
                    callback.invoke(notificationVolume)
                }
            }
            2 -> {
                //Contact us
                val title = context.getString(R.string.Contact_us)
                // contactPhone fills the format argument of the Contact_Address_XXX string, and
                // the two trailing line breaks pad the message body.
                val msg = context.getString(R.string.Contact_Address_XXX, contactPhone) + "\n\n"
                Alert.alertTitleMsg(context, title, msg)

            }
            else -> {
                //About
                val msg = context.getString(R.string.app_name) + ", " + Utils.getAppVersionName()
                val title = context.getString(R.string.About)
                Alert.alertTitleMsg(context, title, msg + "\n\n")
            }
        }
        dialog?.dismiss()
    }

}
