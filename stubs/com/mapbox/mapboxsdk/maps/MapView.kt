// Stand-in for the Mapbox Maps SDK 9 MapView (the real one draws with a native renderer that cannot
// load on the JVM): a plain view that a layout can hold, owning one MapboxMap.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /** The map this view shows; handed to OnMapReadyCallback. */
    val mapboxMap = MapboxMap(this)

    /** Last lifecycle call: "new", "created", "started", "resumed", "paused", "stopped" or "destroyed". */
    var lifecycleState = "new"
        private set

    fun onCreate(savedInstanceState: Bundle?) { lifecycleState = "created" }

    fun onStart() { lifecycleState = "started" }

    fun onResume() { lifecycleState = "resumed" }

    fun onPause() { lifecycleState = "paused" }

    fun onStop() { lifecycleState = "stopped" }

    /** Nothing is cached here, so there is nothing to release. */
    fun onLowMemory() {}

    fun onDestroy() {
        lifecycleState = "destroyed"
        mapboxMap.onDestroy()
    }

    /** The map's state lives in this object, not in the bundle. */
    fun onSaveInstanceState(outState: Bundle) {}

    /** The map is ready once the main looper runs the posted call, as the real one is ready asynchronously. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            if (lifecycleState != "destroyed") callback.onMapReady(mapboxMap)
        }
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}
