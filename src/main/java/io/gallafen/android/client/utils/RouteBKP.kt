package io.gallafen.android.client.utils

import android.content.Context
import android.graphics.Color

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property.LINE_CAP_ROUND
import com.mapbox.mapboxsdk.style.layers.Property.LINE_JOIN_ROUND
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Uses the same one-per-Style scheme as Route, but draws the area around the route as a dotted
 * outline line instead of a fill.
 */
class RouteBKP() {

    private var routeLayer: LineLayer? = null
    private var thickRouteLayer: LineLayer? = null

    private val ROUTE_SOURCE_ID = "route-source-id"
    private val THICK_ROUTE_SOURCE_ID = "thick-route-source-id"
    private val ICON_SOURCE_ID = "icon-source-id"
    private val ROUTE_LAYER_ID = "route-layer-id"
    private val THICK_ROUTE_LAYER_ID = "thick-route-layer-id"
    private lateinit var mContext: Context
    private lateinit var style: Style

    companion object {
        private var instance: RouteBKP? = null

        fun getInstance(context: Context, style: Style): RouteBKP {
            if (instance == null || instance!!.style != style)
                instance = RouteBKP(context, style)
            return instance!!
        }
    }

    /**
     * Sources are added before layers because each layer refers to its source by id.
     */
    private constructor(context: Context, style: Style) : this() {
        this.mContext = context
        this.style = style
        initSource(style)
        initLayers(style)
    }

    /**
     * Shows a line route in the mapview.
     * @param polyline, a encoded string containing route points in a direction.
     */
    fun draw(polyline: String): Boolean {
        if (style != null) {
            if (style.isFullyLoaded) {
                // An empty polyline returns false and leaves the previous line on the map.
                if (polyline != "") {
                    val lineSource = style.getSourceAs<GeoJsonSource>(ROUTE_SOURCE_ID)
                    lineSource?.let {
                        try {
                            // Precision 5 matches PolyUtil.encode. The result is true only after
                            // the source accepts the geometry.
                            it.setGeoJson(
                                FeatureCollection.fromFeature(
                                    Feature.fromGeometry(
                                        LineString.fromPolyline(polyline, 5)
                                    )
                                )
                            )
                            return true
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Same flow as draw, but writes to the thick-route source.
     */
    fun drawThick(thickPolyline: String): Boolean {
        if (style != null) {
            if (style.isFullyLoaded) {
                if (thickPolyline != "") {
                    val thickLineSource = style.getSourceAs<GeoJsonSource>(THICK_ROUTE_SOURCE_ID)
                    thickLineSource?.let {
                        try {
                            it.setGeoJson(
                                FeatureCollection.fromFeature(
                                    Feature.fromGeometry(
                                        LineString.fromPolyline(thickPolyline, 5)
                                    )
                                )
                            )
                            return true
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
        return false
    }
    /**
     * Shows a line route in the mapview.
     * @param poly, a ArrayList<LatLng> containing route points in a direction.
     */
    fun draw(poly: ArrayList<LatLng>): Boolean {
        try {
            val encoded = PolyUtil.encode(poly)
            return draw(encoded)
        } catch (e: Exception) {
            return false
        }
    }

    fun drawThick(polyThick: ArrayList<LatLng>): Boolean {
        try {
            // Encoding rounds each point to 5 decimals, about 1.1 m of latitude.
            val encoded = PolyUtil.encode(polyThick)
            return drawThick(encoded)
        } catch (e: Exception) {
            return false
        }
    }



    /**
     * Generates the outline of a thick route around the given route.
     * @param polyline, is the normal route, which is necessary to generate a thick route.
     * @param thickness, the thickness refers to the offset from the normal route, the value must be in meters.
     */
    fun generateThickRoute(polyline: String, thickness: Double): ArrayList<LatLng>{
        var latLngArray = ArrayList<LatLng>()
        try {
            var poly: List<LatLng> = PolyUtil.decode(polyline)
            val size = poly.size

            // This is the heading from the second point back to the first. Adding ±45° puts two
            // corners behind the start. For a route heading north (backward 180°), they are at
            // 225° and then 135°.
            var offset = SphericalUtil.computeHeading(poly[1], poly[0])
            latLngArray.add(SphericalUtil.computeOffset(poly[0], thickness, offset+45))
            latLngArray.add(SphericalUtil.computeOffset(poly[0], thickness, offset-45))

            for (i in 1.. size-2) {
                // The offset halves the clockwise turn from the next point's heading to the
                // previous one's, which keeps it on the route's right, the side of the second
                // start corner. With the next point due east (90°) and the previous due west
                // (-90°), the turn is 180° and the offset is 180°, due south.
                offset = SphericalUtil.computeHeading(poly[i], poly[i+1])
                offset += ((SphericalUtil.computeHeading(poly[i], poly[i-1]) - offset + 360) % 360) / 2
                latLngArray.add(SphericalUtil.computeOffset(poly[i], thickness, offset))
            }

            // This is the forward heading of the last segment, so the two corners sit ahead of the
            // final point. For a northward segment they are at 45° and then -45°.
            offset = SphericalUtil.computeHeading(poly[size - 2], poly[size - 1])
            latLngArray.add(SphericalUtil.computeOffset(poly[size - 1], thickness, offset+45))
            latLngArray.add(SphericalUtil.computeOffset(poly[size - 1], thickness, offset - 45))

            for (i in size-2 downTo 1) {
                offset = SphericalUtil.computeHeading(poly[i], poly[i+1])
                offset += ((SphericalUtil.computeHeading(poly[i], poly[i-1]) - offset + 360) % 360) / 2
                // Subtracting 180° puts the return pass on the opposite side from the outgoing
                // pass.
                latLngArray.add(SphericalUtil.computeOffset(poly[i], thickness, offset - 180))
            }

            // Repeating the first point closes the ring.
            latLngArray.add(latLngArray[0])

        } catch (e: Exception) {
        }
        // On an exception, the points collected so far are returned.
        return latLngArray
    }

    private fun initSource(loadedMapStyle: Style) {
        loadedMapStyle.addSource(GeoJsonSource(ROUTE_SOURCE_ID))
        loadedMapStyle.addSource(GeoJsonSource(THICK_ROUTE_SOURCE_ID))
    }


    private fun initLayers(loadedMapStyle: Style) {


        // Create an instance of the LineLayer class
        routeLayer = LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID)

        routeLayer?.setProperties(

            PropertyFactory.lineCap(LINE_CAP_ROUND),
            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
            PropertyFactory.lineWidth(5f),
            PropertyFactory.lineColor(Color.parseColor("#009688"))
        )

        // Add the LineLayer to the map.
        loadedMapStyle.addLayer(routeLayer!!)

        // Create an instance of the LineLayer class
        thickRouteLayer = LineLayer(THICK_ROUTE_LAYER_ID, THICK_ROUTE_SOURCE_ID)

        thickRouteLayer?.setProperties(

            PropertyFactory.lineDasharray(arrayOf(0.01f, 2f)),
            PropertyFactory.lineCap(LINE_CAP_ROUND),
            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
            PropertyFactory.lineWidth(5f),
            PropertyFactory.lineColor(Color.parseColor("#009688"))
        )

        // Add the LineLayer to the map.
        loadedMapStyle.addLayer(thickRouteLayer!!)
    }

    fun remove() {
        // The instance is cleared only once both layers are gone, so the next getInstance rebuilds
        // the sources and layers.
        if (!(routeLayer == null || style == null)) {
            style.removeLayer(ROUTE_LAYER_ID)
            style.removeSource(ROUTE_SOURCE_ID)
            routeLayer = null
            if (thickRouteLayer == null)
                instance = null
        }
    }

    fun removeThick() {
        if (!(thickRouteLayer == null || style == null)) {
            style.removeLayer(THICK_ROUTE_LAYER_ID)
            style.removeSource(THICK_ROUTE_SOURCE_ID)
            thickRouteLayer = null
            if (routeLayer == null)
                instance = null
        }
    }
}
