/*
 * Draws a planned route on a Mapbox style as two overlays: a thin translucent red line fed from
 * one GeoJSON source and a translucent teal fill fed from another. It also has geometry helpers
 * that build the shapes for those overlays. Callers get an instance from getInstance, whose
 * private constructor adds both sources and then the layers that read from them. The draw methods
 * decode a precision-5 encoded polyline into GeoJSON (a LatLng list is encoded first) and replace
 * the source's data. They return false instead of throwing when the style is absent or not fully
 * loaded, the source is gone, or parsing fails. generateThickRoute, generateBGB and intersection
 * are plain geometry on lng/lat values, while remove and removeThick take the overlays down and
 * drop the shared instance once both are gone.
 */
package io.gallafen.android.client.utils

import android.content.Context
import android.graphics.Color

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfConversion
import com.mapbox.turf.TurfMeta
import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.GeometryFactory

import io.gallafen.android.client.activities.MapsActivity

class RouteDraft() {
    private val ROUTE_SOURCE_ID = "route-source-id"
    private val THICK_ROUTE_SOURCE_ID = "thick-route-source-id"
    private val ICON_SOURCE_ID = "icon-source-id"
    private val ROUTE_LAYER_ID = "route-layer-id"
    private val THICK_ROUTE_LAYER_ID = "thick-route-layer-id"
    /**
     * Set by initLayers and reset to null by remove; a null value marks the line overlay as
     * removed.
     */
    private var routeLayer :LineLayer? = null
    /**
     * Same role for the fill overlay; removeThick resets it.
     */
    private var thickRouteLayer :FillLayer? = null
    private var mContext: Context? = null
    private var style: Style? = null

    /**
     * Sources must exist before the layers that name them are added, hence initSource before
     * initLayers.
     */
    private constructor(context: Context, style: Style) : this() {
        mContext = context
        this.style = style
        initSource(this.style!!)
        initLayers(this.style!!)
    }

    /**
     * Returns true only when the decoded line was handed to the route source; an empty string, a
     * missing or unloaded style, a removed source or a malformed polyline all give false.
     */
    fun draw(polyline :String) : Boolean{
        if (style == null || polyline == "")
            return false
        // Sources can only be read and changed once the style has finished loading.
        if (style!!.isFullyLoaded) {
            val source =
                style!!.getSourceAs<GeoJsonSource>(ROUTE_SOURCE_ID)
            if (source  != null) {
                try {
                    FeatureCollection.fromFeature(
                        com.mapbox.geojson.Feature.fromGeometry(
                            LineString.fromPolyline(
                                polyline,
                                5
                            )
                        )
                    )

                    // Precision 5 matches the scale PolyUtil.encode uses, so the output of
                    // draw(ArrayList) decodes correctly here.
                    source.setGeoJson(
                        FeatureCollection.fromFeature(
                            com.mapbox.geojson.Feature.fromGeometry(
                                LineString.fromPolyline(
                                    polyline,
                                    5
                                )
                            )
                        )
                    )

                    return true
                }catch (e : Exception)
                {}
            }
        }
        return  false
    }

    /**
     * Same contract as draw, but the decoded points form the outer ring of a polygon drawn by the
     * fill layer, so they should already outline an area, as the rings from generateThickRoute or
     * generateBGB do.
     */
    fun drawThick(thickPolyline :String) : Boolean{
        if (style == null )
            return false
        if (style!!.isFullyLoaded && thickPolyline != "") {
            val source =
                style!!.getSourceAs<GeoJsonSource>(THICK_ROUTE_SOURCE_ID)
            if (source  != null) {
                try {
                    // The fill layer draws only polygons, so the decoded ring is its outer ring.
                    val featureCollection =
                        FeatureCollection.fromFeature(
                            com.mapbox.geojson.Feature.fromGeometry(
                                com.mapbox.geojson.Polygon.fromOuterInner(
                                    LineString.fromPolyline(
                                        thickPolyline,
                                        5
                                    )
                                )
                            )
                        )

                    // Replaces whatever the thick source showed before, so only one filled area is
                    // shown at a time.
                    source.setGeoJson(featureCollection)
                    val allCoords: List<Point> = TurfMeta.coordAll(featureCollection, true)
                    return true
                }catch (e : Exception){
                }
            }
        }
        return  false
    }
    /**
     * PolyUtil encodes at the same precision 5 that draw decodes; an empty list encodes to an
     * empty string, which draw rejects with false.
     */
    fun draw(poly :ArrayList<LatLng>) : Boolean{
        var s = ""
        try {
            s = PolyUtil.encode(poly)
            return draw(s)
        } catch (e : Exception)
        {
            return false
        }
    }
    /**
     * Encodes like draw(ArrayList); a ring from generateBGB already repeats its first point, which
     * closes the polygon.
     */
    fun drawThick(polyThick :ArrayList<LatLng>) : Boolean{
        var s = ""
        try {
            s = PolyUtil.encode(polyThick)
            return drawThick(s)
        } catch (e : Exception)
        {
            return false
        }
    }
    /**
     * Puts an already built polygon, such as the result of generateThickRoute, straight into the
     * thick source without an encode and decode round trip.
     */
    fun drawC(polygon: Polygon) : Boolean{
        if (style != null) {
            if (style!!.isFullyLoaded) {
                val source =
                    style!!.getSourceAs<GeoJsonSource>(THICK_ROUTE_SOURCE_ID)
                if (source != null) {
                    try {
                        source.setGeoJson(
                            FeatureCollection.fromFeature(
                                com.mapbox.geojson.Feature.fromGeometry(polygon)
                            )
                        )
                        return true
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return false
    }
    /**
     * Decodes the polyline into a polygon outer ring for the thick source as drawThick does, but
     * without its empty-string test; exceptions from decoding or building give false.
     */
    fun drawCC(polyline: String):Boolean
    {
        if (style != null) {
            if (style!!.isFullyLoaded) {
                val source =
                    style!!.getSourceAs<GeoJsonSource>(THICK_ROUTE_SOURCE_ID)
                if (source != null) {
                    try {
                        source.setGeoJson(FeatureCollection.fromFeature(com.mapbox.geojson.Feature
                            .fromGeometry(com.mapbox.geojson.Polygon
                                .fromOuterInner(LineString.fromPolyline(polyline,5)))))
                        return true
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return false
    }
    /**
     * Coordinates are plain lng/lat in a default GeometryFactory, so the thickness in meters is
     * turned into degrees: 167 m is about 0.0015° of latitude; east-west width shrinks with
     * cos(latitude). A one-point polyline makes JTS reject the LineString, which yields null.
     */
    fun generateThickRoute(polyline :String,thickness :Double):com.mapbox.geojson.Polygon? {
        return try {
            val points = ArrayList<List<Point>>()
            val exterior = ArrayList<Point>()
            val polyList: List<LatLng> = PolyUtil.decode(polyline)
            // JTS takes x as longitude and y as latitude, so each LatLng is swapped into
            // Coordinate(lng, lat), the same order GeoJSON Point uses.
            val coords = arrayOfNulls<Coordinate>(polyList.size)
            var i = 0
            while (i < coords.size) {
                coords[i] =
                    Coordinate(polyList[i].longitude, polyList[i].latitude)
                ++i
            }
            val gf = GeometryFactory()
            val line =
                gf.createLineString(coords)
            // Buffering by a distance in degrees gives an outline around the whole line with
            // rounded ends, every point of it that distance from the line.
            val buff = line.buffer(TurfConversion.lengthToDegrees(thickness, TurfConstants.UNIT_METERS))

            // When the buffer has no holes, these coordinates are its closed exterior ring,
            // already repeating the first point as a GeoJSON ring needs.
            for (c in buff.coordinates) {
                exterior.add(Point.fromLngLat(c.x, c.y))
            }
            points.add(exterior)
            com.mapbox.geojson.Polygon.fromLngLats(points)
        } catch (e: Exception) {
            return null
        }
    }
    /**
     * Builds a closed four-corner ring 1000 m wide around segment p1-p2: each end is offset 500 m
     * to either side at right angles to the segment.
     */
    fun generateBGB(p1: LatLng, p2: LatLng): ArrayList<LatLng> {
        val bgb = ArrayList<LatLng>()
        var bearing: Double = SphericalUtil.computeHeading(p2, p1)
        bgb.add(SphericalUtil.computeOffset(p1,500.0,bearing + 90))
        bgb.add(SphericalUtil.computeOffset(p1,500.0,bearing - 90))
        // The heading is reversed at p2, so +90 and -90 swap sides; for p1 due north of p2 the
        // corners run east of p1, west of p1, west of p2, east of p2, going round the quad instead
        // of crossing it.
        bearing = SphericalUtil.computeHeading(p1, p2)
        bgb.add(SphericalUtil.computeOffset(p2,500.0,bearing + 90))
        bgb.add(SphericalUtil.computeOffset(p2,500.0,bearing - 90))
        // Repeating the first corner closes the ring for polygon use.
        bgb.add(bgb[0])
        return bgb
    }

    /**
     * Intersects segments p1-p2 and p3-p4 on a flat plane, with longitude as x and latitude as y,
     * and returns null when they are parallel or the crossing lies outside either segment. Example
     * with (lng,lat): p1=(0,0), p2=(2,2), p3=(0,2), p4=(2,0) gives dy1=2, dx1=2, dx2=2, cross1=4,
     * cross2=-4 and denominator=8, so lng=8/8=1, lat=2/2*(1-0)+0=1, and the result is LatLng(1,1).
     */
    fun intersection(p1: LatLng, p2: LatLng, p3: LatLng, p4: LatLng): LatLng? {
        val p1_x = p1.longitude
        val p1_y = p1.latitude
        val p2_x = p2.longitude
        val p2_y = p2.latitude

        val p3_x = p3.longitude
        val p3_y = p3.latitude
        val p4_x = p4.longitude
        val p4_y = p4.latitude

        val dy1 = p2_y - p1_y
        val dx1 = p2_x - p1_x
        val dx2 = p4_x - p3_x
        val cross1 = dy1 * dx2
        val cross2 = (p4_y - p3_y) * dx1
        // This is the cross product of the two direction vectors, zero exactly when the lines are
        // parallel or a segment has zero length.
        val denominator = cross1 - cross2

        // Lines are parallel
        if (denominator == 0.0) {
            return null
        }

        val dxProduct = dx2 * dx1
        val lng = (p3_y * dxProduct - cross2 * p3_x - dxProduct * p1_y + cross1 * p1_x) / denominator
        // A north-south first segment has no slope, so the second segment's line gives the latitude.
        val lat = if (dx1 != 0.0) dy1 / dx1 * (lng - p1_x) + p1_y else (p4_y - p3_y) / dx2 * (lng - p3_x) + p3_y
        val a: LatLng = LatLng(lat,lng)

        // The point must lie within both segments
        var d1 = SphericalUtil.computeDistanceBetween(p1,p2)
        var d2 = SphericalUtil.computeDistanceBetween(p3,p4)

        var s1 = SphericalUtil.computeDistanceBetween(a,p1)
        var s2 = SphericalUtil.computeDistanceBetween(a,p2)
        var s3 = SphericalUtil.computeDistanceBetween(a,p3)
        var s4 = SphericalUtil.computeDistanceBetween(a,p4)
        // A point on segment p1-p2 is no farther from either end than the segment is long, so the
        // four distances must stay within d1 and d2 for the point to be accepted.
        if (s1 <=d1 && s2 <= d1 && s3 <=d2 && s4 <= d2)
            return a
        return null
    }
    /**
     * Both sources start empty until a draw method sets their GeoJSON.
     */
    private fun initSource(loadedMapStyle: Style) {
        loadedMapStyle.addSource(GeoJsonSource(ROUTE_SOURCE_ID))
        loadedMapStyle.addSource(GeoJsonSource(THICK_ROUTE_SOURCE_ID))
    }

    /**
     * The line layer is added before the fill layer, so the fill draws above the line where they
     * overlap.
     */
    private fun initLayers(loadedMapStyle: Style) {
        routeLayer = LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID)
        // Add the LineLayer to the map. This layer will display the directions route.
        routeLayer?.setProperties(
            PropertyFactory.lineOpacity(0.3f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            PropertyFactory.lineWidth(3f),
            PropertyFactory.lineColor(Color.parseColor("#FF0000"))
        )
        loadedMapStyle.addLayer(routeLayer!!)
        thickRouteLayer =
            FillLayer(THICK_ROUTE_LAYER_ID, THICK_ROUTE_SOURCE_ID)
        // Add the FillLayer to the map. This layer will display the thick route.
        thickRouteLayer?.setProperties(
            PropertyFactory.fillOpacity(0.6f),
            PropertyFactory.fillColor(Color.parseColor("#009688"))
        )
        loadedMapStyle.addLayer(thickRouteLayer!!)
    }

    /**
     * Removes the layer before its source because the layer draws from it; the shared instance is
     * cleared only once both overlays are removed, so the next getInstance builds fresh sources
     * and layers.
     */
    fun remove() {
        if (routeLayer !=null && style != null) {
            style!!.removeLayer(ROUTE_LAYER_ID)
            style!!.removeSource(ROUTE_SOURCE_ID)
            routeLayer = null
            if (thickRouteLayer == null)
                instance = null
        }

    }

    companion object {
        private var instance : RouteDraft? = null
        private var lineWide: Float = 1.0f
        /**
         * Reuses the current instance while it belongs to an equal style; otherwise it builds a
         * new one, which adds a new pair of sources and layers to the given style.
         */
        fun getInstance(context: Context,style : Style,lineWide :Float) :RouteDraft {
            if (instance == null || instance!!.style != style)
                instance = RouteDraft(context, style)
            return instance!!
        }
    }
    /**
     * Mirror of remove for the fill overlay and its source.
     */
    fun removeThick()
    {
        if (thickRouteLayer != null &&style != null) {
            style!!.removeLayer(THICK_ROUTE_LAYER_ID)

            style!!.removeSource(THICK_ROUTE_SOURCE_ID)
            thickRouteLayer = null
            if (routeLayer == null)
                instance = null
        }
    }

    /**
     * Divides the radius by 0.075 and by cos(latitude), so the result grows away from the equator:
     * 75 m gives 1000 at latitude 0 and 2000 at latitude 60. Returns 1.0 whenever the shared map
     * is null, whatever the radius.
     */
    fun metersToPixelsAtMaxZoom(radiusInMeters: Double, latitude: Double): Float
    {
        var pixels :Float = (radiusInMeters / 0.075/ kotlin.math.cos(
            latitude * kotlin.math.PI / 180
        )).toFloat()

        if(MapsActivity.mMapShared == null)
            return 1.0f
        val map = MapsActivity.mMapShared!!
        val  metersPerPixel =map.projection.getMetersPerPixelAtLatitude(40.200000000000)
        return pixels
    }
}
