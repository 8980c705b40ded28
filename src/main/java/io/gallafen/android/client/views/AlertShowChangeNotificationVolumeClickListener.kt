/*
 * Closes the volume dialog, then passes the callback the IntRef's value as read at tap time, so
 * any writes made to that shared holder while the dialog was open are seen.
 */
package io.gallafen.android.client.views

import android.support.v7.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

internal class AlertShowChangeNotificationVolumeClickListener(private val dialog: AlertDialog, private val callback: ((notificationVolume: Int) -> Unit), private val volume: Ref.IntRef) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
        callback(volume.element)
    }
}
