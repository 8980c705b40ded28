/*
 * Maps the row picked in a language list dialog to a locale code, stores it through
 * SHARED_PREFERENCES.setLocale and recreates the given activity so it reloads in that language,
 * then closes the dialog.
 */
package io.gallafen.android.client.views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface

import io.gallafen.android.client.utils.SHARED_PREFERENCES

class AlertShowChangeLanguageListener(private val activity: Context, private val context: Context, private val act: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Index 0 gives "hy" and 1 gives "ru"; any other index, negative ones included, falls back
        // to "en".
        when(which) {
            0 -> {
                //Armenian
                SHARED_PREFERENCES.setLocale(activity, context, "hy")
                act.recreate()
            }
            1 -> {
                //Russian
                SHARED_PREFERENCES.setLocale(activity, context, "ru")
                act.recreate()
            }
            else -> {
                // English
                SHARED_PREFERENCES.setLocale(activity, context, "en")
                act.recreate()
            }
        }
        dialog?.dismiss()
    }

}
