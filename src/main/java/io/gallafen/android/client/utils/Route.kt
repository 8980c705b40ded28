package io.gallafen.android.client.utils

import android.content.Context
import android.graphics.Color

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property.LINE_CAP_ROUND
import com.mapbox.mapboxsdk.style.layers.Property.LINE_JOIN_ROUND
import com.mapbox.mapboxsdk.style.layers.Property.NONE
import com.mapbox.mapboxsdk.style.layers.Property.VISIBLE
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfConversion
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.GeometryFactory

/**
 * Keeps one instance per map Style and owns two GeoJSON sources and their layers, one for the
 * route line and one for the translucent area around it.
 */
class Route() {

    private var routeLayer: LineLayer? = null
    private var thickRouteLayer: FillLayer? = null

    private val ROUTE_SOURCE_ID = "route-source-id"
    private val THICK_ROUTE_SOURCE_ID = "thick-route-source-id"
    private val ROUTE_LAYER_ID = "route-layer-id"
    private val THICK_ROUTE_LAYER_ID = "thick-route-layer-id"
    private lateinit var mContext: Context
    private lateinit var style: Style

    companion object {
        private var instance: Route? = null

        fun getInstance(context: Context, style: Style): Route {
            // A different Style gets a new instance, which adds its own sources and layers to that
            // style. The same Style reuses the existing instance.
            if (instance == null || instance!!.style != style)
                instance = Route(context, style)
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
                // An empty polyline returns false and leaves the previously drawn route on the
                // map.
                if (polyline != "") {
                    val lineSource = style.getSourceAs<GeoJsonSource>(ROUTE_SOURCE_ID)
                    lineSource?.let {
                        try {
                            // Precision 5 matches PolyUtil.encode, which stores coordinates scaled
                            // by 1e5.
                            it.setGeoJson(
                                FeatureCollection.fromFeature(
                                    Feature.fromGeometry(
                                        LineString.fromPolyline(polyline, 5)
                                    )
                                )
                            )
                            // True only once the source has accepted the geometry. A decode or set
                            // failure falls through to false.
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
            // Encoding rounds each coordinate to 5 decimals. 1e-5 degrees of latitude is about 1.1
            // m.
            val encoded = PolyUtil.encode(poly)
            return draw(encoded)
        } catch (e: Exception) {
            return false
        }
    }

    fun drawThick(polygon: Polygon): Boolean {
        var isDrawn = false

        if (style != null) {
            if (style.isFullyLoaded) {
                val thickRouteSource = style.getSourceAs<GeoJsonSource>(THICK_ROUTE_SOURCE_ID)
                thickRouteSource?.let {
                    try {
                        it.setGeoJson(FeatureCollection.fromFeature(Feature.fromGeometry(polygon)))
                        isDrawn = true
                    } catch (e: Exception) {
                        isDrawn =false
                    }
                }
            }
        }

        // Runs whether or not drawing succeeded, so a hidden area layer becomes visible again on
        // every call.
        showThick()

        return isDrawn
    }
    /**
     * Generates a polygon that surrounds the given route.
     * @param polyline, is the normal route, which is necessary to generate a thick route.
     * @param thickness, the thickness refers to the offset from the normal route, the value must be in meters.
     */
    fun generateThickRoute(polyline: String, thickness: Double): Polygon? {
        try {
            val thickPoly = ArrayList<List<Point>>()
            val latLngArray = ArrayList<Point>()
            val poly: List<LatLng> = PolyUtil.decode(polyline)
            val points = arrayOfNulls<Coordinate>(poly.size)
            // Longitudes are scaled by cos(latitude) at the start, so a degree is as long on both
            // axes and the area is as wide east-west as north-south.
            val scale = Math.cos(Math.toRadians(poly[0].latitude))

            for (i in points.indices) {
                // A JTS Coordinate is (x = longitude, y = latitude), the reverse of LatLng order.
                points[i] = Coordinate(poly[i].longitude * scale, poly[i].latitude)
            }

            val buff = GeometryFactory().createLineString(points)
            // The buffer distance is in degrees of latitude. 100 m becomes about 0.0009 degrees.
            val bufferedGeom = buff.buffer(TurfConversion.lengthToDegrees(thickness, TurfConstants.UNIT_METERS))
                    as com.vividsolutions.jts.geom.Polygon

            // The outer boundary is the first ring. A route that loops back leaves holes, each
            // a ring of its own.
            for (coord in bufferedGeom.exteriorRing.coordinates) {
                latLngArray.add(Point.fromLngLat(coord.x / scale, coord.y))
            }

            thickPoly.add(latLngArray)
            for (n in 0 until bufferedGeom.numInteriorRing) {
                thickPoly.add(bufferedGeom.getInteriorRingN(n).coordinates.map { Point.fromLngLat(it.x / scale, it.y) })
            }

            return Polygon.fromLngLats(thickPoly)

        } catch (e: Exception) {
            // Any failure, for example a polyline decoding to a single point, gives null.
            return null
        }
    }

    private fun initSource(loadedMapStyle: Style) {
        loadedMapStyle.addSource(GeoJsonSource(ROUTE_SOURCE_ID))
        loadedMapStyle.addSource(GeoJsonSource(THICK_ROUTE_SOURCE_ID))
    }


    /**
     * The fill layer is added after the line, so it is drawn above it. Its 0.2 opacity keeps the
     * line visible underneath.
     */
    private fun initLayers(loadedMapStyle: Style) {


        // Create an instance of the LineLayer class
        routeLayer = LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID)

        routeLayer?.setProperties(

            PropertyFactory.lineOpacity(1.0f),
            PropertyFactory.lineCap(LINE_CAP_ROUND),
            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
            PropertyFactory.lineWidth(4f),
            PropertyFactory.lineColor(Color.parseColor("#514CB8"))
        )

        // Add the LineLayer to the map.
        loadedMapStyle.addLayer(routeLayer!!)

        // Create an instance of the FillLayer class
        thickRouteLayer = FillLayer(THICK_ROUTE_LAYER_ID, THICK_ROUTE_SOURCE_ID)

        thickRouteLayer?.setProperties(
            PropertyFactory.fillOpacity(0.2f),
            PropertyFactory.fillColor(Color.parseColor("#514CB8"))
        )

        // Add the FillLayer to the map.
        loadedMapStyle.addLayer(thickRouteLayer!!)
    }

    fun remove() {
        // The instance is cleared only after both layers are removed. Until then getInstance with
        // the same Style returns this object, and draw finds no source and returns false.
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

    /**
     * Changes only visibility. The polygon data stays in the source.
     */
    fun hideThick(){
        var visibility = PropertyFactory.visibility(NONE)
        thickRouteLayer?.setProperties(visibility)
    }

    fun showThick(){
        var visibility = PropertyFactory.visibility(VISIBLE)
        thickRouteLayer?.setProperties(visibility)
    }
}
