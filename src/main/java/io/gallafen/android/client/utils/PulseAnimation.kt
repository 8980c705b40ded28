package io.gallafen.android.client.utils

import android.os.Handler
import android.view.View
import android.widget.ImageView

import io.gallafen.android.client.R

/**
 * This class is used for the animation of the pulse effect which can be seen on the map
 *
 * @param pulse    this is the pulse view which call this class
 */
class PulseAnimation(var pulse: View) {

    private var isRunning = false

    val DELAY : Long = 3000

    val ANIM_DURATION_1 : Long = 2000

    val ANIM_DURATION_2 : Long = 1400

    // the handler we will use for scheduling runnable
    var handler = Handler()

    // runnable is used for the pulse effect
    lateinit var runnable : Runnable


    /**
     * Initialise the default values of pulse method,
     * The runnable block gets called  every 3 seconds to perform two animations
     */
    init
    {
        // Each run scales both rings by 40 while fading them out, then resets them to scale 0 and
        // full opacity for the next pulse.
        runnable = Runnable {
            pulse.findViewById<ImageView>(R.id.anim1).animate().scaleX(40f).scaleY(40f).alpha(0f).setDuration(ANIM_DURATION_1).withEndAction{
                pulse.findViewById<ImageView>(R.id.anim1).scaleX = 0f
                pulse.findViewById<ImageView>(R.id.anim1).scaleY = 0f
                pulse.findViewById<ImageView>(R.id.anim1).alpha = 1f
            }

            // The shorter 1400 ms duration lets this ring finish ahead of the 2000 ms one, which
            // staggers the two pulses.
            pulse.findViewById<ImageView>(R.id.anim2).animate().scaleX(40f).scaleY(40f).alpha(0f).setDuration(ANIM_DURATION_2).withEndAction{
                pulse.findViewById<ImageView>(R.id.anim2).scaleX = 0f
                pulse.findViewById<ImageView>(R.id.anim2).scaleY = 0f
                pulse.findViewById<ImageView>(R.id.anim2).alpha = 1f
            }

            // re run the block after 3 seconds again and again
            handler.postDelayed(runnable, DELAY)
        }
    }

    /**
     * Starts executing the active part of class' code.
     * This method will be called when the user wants to show the pulse effect
     */
    fun start() {
        // The guard keeps the runnable from being posted twice, which would double the pulse rate.
        if (!isRunning) {
            isRunning = true
            pulse.visibility = View.VISIBLE
            handler.post(runnable)
        }
    }

    /**
     * Stops the pulse effect from taking place.
     */
    fun stop() {
        isRunning = false
        pulse.visibility = View.GONE
        // Only the pending run is removed. An animation already in progress still finishes and
        // resets its view.
        handler.removeCallbacks(runnable)
    }
}
