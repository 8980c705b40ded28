// Stand-in for the Mapbox Maps SDK 9 location component (the real one draws the puck with a native
// renderer that cannot load on the JVM): locations come from Android's LocationManager (GPS and network
// providers), and in a tracking camera mode the map camera follows them.
package com.mapbox.mapboxsdk.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class LocationComponent internal constructor(private val map: MapboxMap) {

    /** Set by activateLocationComponent. */
    var activationOptions: LocationComponentActivationOptions? = null
        private set

    val isLocationComponentActivated: Boolean get() = activationOptions != null

    /** Enabling listens for location updates; as in the real SDK it needs activation first. */
    var isLocationComponentEnabled = false
        set(value) {
            checkActivated()
            field = value
            if (value) {
                startUpdates()
                follow(lastKnownLocation)
            } else {
                stopUpdates()
            }
        }

    var cameraMode = CameraMode.NONE
        set(value) {
            checkActivated()
            field = value
            follow(lastKnownLocation)
        }

    var renderMode = RenderMode.NORMAL
        set(value) {
            checkActivated()
            field = value
        }

    /** The newest of the GPS and network providers' last known locations, or null. */
    val lastKnownLocation: Location?
        get() {
            checkActivated()
            val manager = locationManager() ?: return null
            // This reads LocationManager's GPS and network providers directly, in place of the
            // real component's location engine.
            return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).mapNotNull {
                try {
                    manager.getLastKnownLocation(it)
                } catch (e: SecurityException) {
                    null
                } catch (e: IllegalArgumentException) {
                    null
                }
            }.maxByOrNull { it.time }
        }

    private val listener = LocationListener { location -> follow(location) }

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        activationOptions = options
    }

    /** A camera move asked by the app ends tracking, as in the real SDK. */
    internal fun onDeveloperAnimationStarted() {
        if (isLocationComponentActivated && isLocationComponentEnabled && cameraMode != CameraMode.NONE) cameraMode = CameraMode.NONE
    }

    internal fun onDestroy() {
        stopUpdates()
    }

    private fun follow(location: Location?) {
        if (location == null || !isLocationComponentEnabled) return
        val bearing = when (cameraMode) {
            CameraMode.TRACKING_GPS_NORTH -> 0.0
            CameraMode.TRACKING_GPS -> location.bearing.toDouble()
            // TRACKING_COMPASS keeps the current bearing here, whereas the real SDK turns the
            // camera with the compass; NONE_COMPASS and NONE_GPS move nothing here, unlike the
            // real modes that rotate the camera.
            CameraMode.TRACKING, CameraMode.TRACKING_COMPASS -> -1.0
            else -> return
        }
        map.moveTo(CameraPosition(LatLng(location.latitude, location.longitude), -1.0, -1.0, bearing), false)
    }

    private fun startUpdates() {
        val manager = locationManager() ?: return
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
            } catch (e: SecurityException) {
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    private fun stopUpdates() {
        locationManager()?.removeUpdates(listener)
    }

    private fun locationManager() = map.mapView.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    private fun checkActivated() {
        if (activationOptions == null) throw IllegalStateException("The LocationComponent has to be activated with one of the LocationComponent#activateLocationComponent overloads before any other methods are invoked.")
    }
}

class LocationComponentOptions(val trackingGesturesManagement: Boolean, val accuracyColor: Int) {

    class Builder internal constructor(val context: Context) {
        /**
         * The context is never read, so accuracyColor starts at 0 instead of the real builder's
         * default from the location component style.
         */
        private var trackingGesturesManagement = false
        private var accuracyColor = 0

        fun trackingGesturesManagement(value: Boolean): Builder { trackingGesturesManagement = value; return this }
        fun accuracyColor(value: Int): Builder { accuracyColor = value; return this }
        fun build() = LocationComponentOptions(trackingGesturesManagement, accuracyColor)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder(context)
    }
}

class LocationComponentActivationOptions(val context: Context, val style: Style, val locationComponentOptions: LocationComponentOptions?) {

    class Builder internal constructor(val context: Context, val style: Style) {
        private var options: LocationComponentOptions? = null

        fun locationComponentOptions(options: LocationComponentOptions): Builder { this.options = options; return this }
        /**
         * Any Style is accepted here; the real SDK throws when the style is not fully loaded.
         */
        fun build() = LocationComponentActivationOptions(context, style, options)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, fullyLoadedMapStyle: Style) = Builder(context, fullyLoadedMapStyle)
    }
}
