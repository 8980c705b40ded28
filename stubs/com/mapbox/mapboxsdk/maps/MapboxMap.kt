// Stand-in for the Mapbox Maps SDK 9 MapboxMap (the real one drives a native renderer that cannot load
// on the JVM): keeps the camera, the style, the UI settings, the location component and the move
// listeners, and projects with plain Web Mercator around the camera.
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.LocationComponent
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

class MapboxMap(val mapView: MapView) {

    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }

    val uiSettings = UiSettings()
    val projection = Projection(this)
    val locationComponent = LocationComponent(this)

    /** Listeners added with addOnMoveListener; a run fires them to stand for a drag. */
    val onMoveListeners = ArrayList<OnMoveListener>()

    private var position = CameraPosition.DEFAULT
    val cameraPosition: CameraPosition get() = position

    /** Duration asked by the last animateCamera; the stand-in puts the camera at the end at once. */
    var lastAnimationDurationMs = 0
        private set

    /** The style being loaded or loaded; getStyle hands it out only once it is fully loaded. */
    var loadingStyle: Style? = null
        private set
    val style: Style? get() = loadingStyle?.takeIf { it.isFullyLoaded }

    /** The style "loads" when the main looper runs the posted call, then the callback gets it. */
    fun setStyle(styleUri: String, callback: Style.OnStyleLoaded) {
        loadingStyle?.isFullyLoaded = false
        val newStyle = Style(styleUri)
        loadingStyle = newStyle
        Handler(Looper.getMainLooper()).post {
            if (loadingStyle === newStyle && mapView.lifecycleState != "destroyed") {
                newStyle.isFullyLoaded = true
                callback.onStyleLoaded(newStyle)
            }
        }
    }

    fun addOnMoveListener(listener: OnMoveListener) { onMoveListeners.add(listener) }

    fun setCameraPosition(cameraPosition: CameraPosition) { moveTo(cameraPosition, true) }

    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        lastAnimationDurationMs = durationMs
        update.getCameraPosition(this)?.let { moveTo(it, true) }
    }

    /**
     * Applies the given values, keeping the current one where a value is unset. A move asked by the
     * app stops the location component's camera tracking, as in the real SDK.
     */
    internal fun moveTo(p: CameraPosition, byDeveloper: Boolean) {
        if (byDeveloper) locationComponent.onDeveloperAnimationStarted()
        position = CameraPosition(
            if (p.target.latitude.isNaN()) position.target else LatLng(p.target.latitude, p.target.longitude),
            if (p.zoom < 0) position.zoom else p.zoom.coerceIn(0.0, 25.5),
            if (p.tilt < 0) position.tilt else p.tilt.coerceIn(0.0, 60.0),
            if (p.bearing < 0) position.bearing else p.bearing % 360)
    }

    internal fun onDestroy() {
        loadingStyle?.isFullyLoaded = false
        locationComponent.onDestroy()
    }
}

class UiSettings {
    var isCompassEnabled = true
    var isRotateGesturesEnabled = true
    var isLogoEnabled = true
    var isAttributionEnabled = true
}

/**
 * Web Mercator around the camera: the world is 512 * 2^zoom dp wide, the camera target sits at the
 * centre of the view (or of the screen before layout), and the map turns by the camera bearing.
 * Tilt is not modelled.
 */
class Projection internal constructor(private val map: MapboxMap) {

    private val density: Float get() = map.mapView.resources.displayMetrics.density
    private val width: Int get() = map.mapView.width.takeIf { it > 0 } ?: map.mapView.resources.displayMetrics.widthPixels
    private val height: Int get() = map.mapView.height.takeIf { it > 0 } ?: map.mapView.resources.displayMetrics.heightPixels

    fun toScreenLocation(location: LatLng): PointF {
        val camera = map.cameraPosition
        val scale = TILE * 2.0.pow(camera.zoom) * density
        val dx = (x(location.longitude) - x(camera.target.longitude)) * scale
        val dy = (y(location.latitude) - y(camera.target.latitude)) * scale
        val b = camera.bearing * PI / 180
        return PointF((width / 2.0 + dx * cos(b) + dy * sin(b)).toFloat(), (height / 2.0 - dx * sin(b) + dy * cos(b)).toFloat())
    }

    /** Metres per screen pixel at the camera zoom. */
    fun getMetersPerPixelAtLatitude(latitude: Double): Double =
        cos(latitude * PI / 180) * 2 * PI * EARTH_RADIUS_M / (TILE * 2.0.pow(map.cameraPosition.zoom)) / density

    /** The camera centred on bounds at the largest zoom that fits them inside the padded view. */
    internal fun cameraForBounds(bounds: LatLngBounds, padding: Int): CameraPosition {
        val west = x(bounds.lonWest)
        val east = x(bounds.lonEast)
        val north = y(bounds.latNorth)
        val south = y(bounds.latSouth)
        val w = max(1.0, (width - 2.0 * padding) / density)
        val h = max(1.0, (height - 2.0 * padding) / density)
        val zoomX = if (east > west) log2(w / ((east - west) * TILE)) else 25.5
        val zoomY = if (south > north) log2(h / ((south - north) * TILE)) else 25.5
        val centre = LatLng(latitude((north + south) / 2), (bounds.lonWest + bounds.lonEast) / 2)
        val current = map.cameraPosition
        return CameraPosition(centre, min(zoomX, zoomY).coerceIn(0.0, 25.5), current.tilt, current.bearing)
    }

    companion object {
        private const val TILE = 512.0
        private const val EARTH_RADIUS_M = 6378137.0

        private fun x(longitude: Double) = (longitude + 180) / 360

        private fun y(latitude: Double): Double {
            val phi = latitude.coerceIn(-85.051128779806604, 85.051128779806604) * PI / 180
            return (1 - ln(tan(PI / 4 + phi / 2)) / PI) / 2
        }

        private fun latitude(y: Double) = atan(sinh(PI * (1 - 2 * y))) * 180 / PI
    }
}
