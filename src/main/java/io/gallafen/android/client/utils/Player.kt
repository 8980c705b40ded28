package io.gallafen.android.client.utils

import android.content.Context
import android.media.MediaPlayer

/**
 * This class wraps a MediaPlayer
 * which plays a sound resource
 *
 * @param mContext    current activity context
 */
class Player(val mContext: Context) {

    private var mediaPlayer: MediaPlayer? = null
    private var level: Float = 1.0f
    private var resID: Int? = null

    /**
     * This method creates the mediaplayer for the given sound,
     * releasing and recreating it if a different resource was set before.
     *
     * @param resID    int value of the resource id
     */
    fun addSound(resID: Int): Player {
        // The first call creates the player. MediaPlayer.create returns null if the resource can't
        // be prepared, and then play does nothing.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(mContext, resID)
            this.resID = resID
        }
        // The same resource keeps the existing player and its position. A different resource
        // releases the old player before creating a new one.
        if (this.resID != null && this.resID == resID) {
        } else if (this.resID != null) {
            release()
            mediaPlayer = MediaPlayer.create(mContext, resID)
            this.resID = resID
        }
        // The stored level is applied to every new player, so a volume set earlier carries over.
        mediaPlayer?.setVolume(level, level)
        return this
    }

    /**
     * Play the audio if it is not playing
     */
    fun play() {
        if (mediaPlayer != null) {
            // Calling play while already playing does nothing rather than restarting.
            if (mediaPlayer?.isPlaying()!!) {
                // already playing
            } else {
                mediaPlayer?.start()
            }
        }
    }

    /**
     * Make sure to call this method before destroying the instance.
     */
    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Set volume
     * @param level float value, value can be set
     * between the 0.0 is no volume 1.0 is the full volume
     */
    fun setVolume(level: Float) {
        this.level = level
        mediaPlayer?.setVolume(level, level)
    }

}
