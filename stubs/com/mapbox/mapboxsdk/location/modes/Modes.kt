// Stand-in for the Mapbox Maps SDK 9 location component modes (values as in the real SDK, which is a
// native renderer that cannot load on the JVM).
package com.mapbox.mapboxsdk.location.modes

object CameraMode {
    const val NONE = 8
    const val TRACKING = 24
    const val TRACKING_COMPASS = 32
    const val TRACKING_GPS = 34
    const val TRACKING_GPS_NORTH = 36
}

object RenderMode {
    const val COMPASS = 4
    const val GPS = 8
    const val NORMAL = 18
}
