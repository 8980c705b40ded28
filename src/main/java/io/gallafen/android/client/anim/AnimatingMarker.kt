/*
 * Moves a map marker in a straight line from its current position to a target over 4000 ms. A
 * Handler re-posts the runnable every 16 ms, and each frame also rotates the marker to face the
 * target. animate() must run before the runnable does, because it sets toPos and the start time.
 * Calling animate() again restarts the move from wherever the marker is at that moment.
 */
package io.gallafen.android.client.anim

import android.location.Location
import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator

import com.mapbox.mapboxsdk.geometry.LatLng

import io.gallafen.android.client.models.Marker

class AnimatingMarker(var marker: Marker) {
    private lateinit var toPos: LatLng
    private var initPos: LatLng = marker.latLng

    private var start: Long = 1L

    private var handler: Handler = Handler()
    private lateinit var runnable: Runnable

    init {
        createRunnable()
    }

    private fun createRunnable() {
        val interpolator = LinearInterpolator()
        runnable = object: Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // clamp so the last frame lands exactly on the target
                val t: Float = (elapsed / 4000F).coerceAtMost(1F)
                val v = interpolator.getInterpolation(t)

                // Linear blend of the two end points: with v = 0.25 the marker sits a quarter of
                // the way from initPos to toPos.
                val lngDelta = (toPos.longitude * v + initPos.longitude * (1 - v))
                val latDelta = (toPos.latitude * v + initPos.latitude * (1 - v))
                marker.move(LatLng(latDelta, lngDelta))
                updateBearing()

                // Rescheduling stops once v reaches 1, which is after 4000 ms have elapsed.
                if (v < 1.0) {
                    handler.postDelayed(this, 16)
                }
            }

        }
    }

    private fun updateBearing() {

        val start: Location = Location("")
        val end: Location = Location("")
        start.latitude = initPos.latitude
        start.longitude = initPos.longitude
        end.latitude = toPos.latitude
        end.longitude = toPos.longitude

        // The bearing is measured from the leg's start to the target, not from the current point,
        // so it stays the same for the whole animation.
        val bearing = start.bearingTo(end)
        marker.rotate(bearing)

    }

    fun animate(to: LatLng) {
        toPos = to
        initPos = marker.latLng
        start = SystemClock.uptimeMillis()
        // Removing pending callbacks stops an earlier animation from running alongside the new
        // one.
        handler.removeCallbacks(runnable)
        handler.post(runnable)
    }


}
