/*
 * Converts slider progress into player volume by dividing by 100, so a progress of 50 becomes 0.5.
 */
package io.gallafen.android.client.activities

internal class VolumeSliderChanged(val outer: SettingsClickListener) : (Int) -> Unit {

    override fun invoke(progress: Int) { outer.activity.player.setVolume(progress.toFloat() / 100 ) }
}
