/*
 * Acts only when a slider drag ends: the progress is written into the shared IntRef, saved as
 * "notification_volume" in the private "PREFS" preferences, and played once at that level as a
 * sample; progress and start events are ignored.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.widget.SeekBar

import io.gallafen.android.client.utils.Player

import kotlin.jvm.internal.Ref

class AlertShowChangeNotificationVolumeSeekListener(private val volume: Ref.IntRef, private val context: Context, private val player: Player) : SeekBar.OnSeekBarChangeListener {
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let {
            volume.element = it.progress
            val editor = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
            editor.putInt("notification_volume", volume.element)
            editor.apply()

            // Dividing by 100 as a float keeps the fraction, e.g. progress 40 gives 0.4; integer
            // division would give 0.
            val playerVolume = volume.element / 100.0.toFloat()
            player.setVolume(playerVolume)
            player.play()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }
}
