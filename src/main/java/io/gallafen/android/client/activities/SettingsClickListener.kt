/*
 * Opens the settings dialog with the database settings' supportPhone, or an empty string when it
 * is missing or not a String.
 */
package io.gallafen.android.client.activities

import android.view.View
import io.gallafen.android.client.views.Alert

class SettingsClickListener(val activity: MapsActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val supportPhone = MapsActivity.settingsFromDB["supportPhone"] as? String ?: ""
        Alert.showSettingsDialog(activity.mContext, activity.applicationContext, supportPhone, VolumeSliderChanged(this))
    }
}
