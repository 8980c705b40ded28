package io.gallafen.android.client.utils

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.widget.Toast

import com.mapbox.api.directions.v5.DirectionsCriteria
import com.mapbox.api.directions.v5.MapboxDirections
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import io.gallafen.android.client.activities.MapsActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This class is used to construct the route line and its sources on a map
 *
 * @param context    current activity context, usually to show error using Toast
 */
class CreateRoute(val context: Context) {

    private var mapboxClient: MapboxDirections? = null
    private var currentRoute: DirectionsRoute? = null

    // Geo json source for the line
    private val ROUTE_SOURCE_ID = "route-source-id"

    // Geo json source for the icons
    private val ICON_SOURCE_ID = "icon-source-id"

    // Layer id for the Route Polyline
    private val ROUTE_LAYER_ID = "route-layer-id"

    // Icon id for the RED Pin
    private val RED_PIN_ICON_ID = "red-pin-icon-id"

    /**
     * Public method which should call externally, this
     * method required origin, destination and map style
     *
     * @param style          the object style of current map
     * @param origin         Starting point for the line
     * @param destination    End point for the line
     */
    fun create(style: Style, origin: Point, destination: Point) {
        // Both sources and the route layer are added before the request, so the layer already
        // exists when the async response replaces the route source's data.
        initSource(style, origin, destination)
        initLayers(style)
        getRoute(style, origin, destination)
    }

    // get the route for current origin and destination
    private fun getRoute(style: Style, origin: Point, destination: Point) {
        // Mapbox.getAccessToken() must already be set, or the !! throws before any request is
        // made.
        mapboxClient = MapboxDirections.builder()
            .origin(origin)
            .destination(destination)
            .profile(DirectionsCriteria.PROFILE_WALKING)
            .accessToken(Mapbox.getAccessToken()!!)
            .build()

        // The request runs asynchronously. create returns at once, and the route appears only
        // after onResponse.
        mapboxClient?.enqueueCall(object : Callback<DirectionsResponse> {
            override fun onResponse(call: Call<DirectionsResponse>, response: Response<DirectionsResponse>) {
                println(call.request().url().toString())

                // Retrofit gives a null body for unsuccessful HTTP responses, such as a rejected
                // token, not only for empty results.
                val body = response.body()
                if (body == null) {
                    Log.d(MapsActivity.TAG, "No routes found, make sure you set the right user and access token.")
                    return
                } else if (body.routes().size < 1) {
                    Log.d(MapsActivity.TAG, "No routes found")
                    return
                }
                // Only the first route is drawn. Any alternatives in the response are ignored.
                currentRoute = body.routes()[0]

                // Retrieve and update the source designated for showing the directions route
                if(style.isFullyLoaded) {
                    // Polyline precision 6 must match how the returned geometry is encoded. A
                    // mismatch shifts every coordinate by a factor of ten.
                    val source = style.getSourceAs<GeoJsonSource>(ROUTE_SOURCE_ID)
                    // Create a LineString with the directions route's geometry and
                    // reset the GeoJSON source for the route LineLayer source
                    source?.setGeoJson(
                        FeatureCollection.fromFeature(
                            Feature.fromGeometry(
                                LineString.fromPolyline(
                                    currentRoute?.geometry()!!,
                                    6
                                )
                            )
                        )
                    )
                }
            }
            override fun onFailure(call: Call<DirectionsResponse>, throwable: Throwable) {
                // Failures only show a toast, so context must still be able to show one when the
                // callback fires.
                Toast.makeText(context, "ERROR: " + throwable.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    //Initialize the source for the RouteLine and the IconLayer
    private fun initSource(loadedMapStyle: Style, origin: Point, destination: Point) {
        // The route source starts with just the two endpoints. getRoute later replaces it with the
        // decoded route line, while the icon source keeps the points.
        val features = ArrayList<Feature>()
        features.add(Feature.fromGeometry(Point.fromLngLat(origin.longitude(), origin.latitude())))
        features.add(Feature.fromGeometry(Point.fromLngLat(destination.longitude(), destination.latitude())))
        loadedMapStyle.addSource(GeoJsonSource(ROUTE_SOURCE_ID, FeatureCollection.fromFeatures(features)))
        loadedMapStyle.addSource(GeoJsonSource(ICON_SOURCE_ID, FeatureCollection.fromFeatures(features)))
    }

    // Add the route layer
    private fun initLayers(loadedMapStyle: Style) {
        // This layer reads ROUTE_SOURCE_ID, so initSource must run before it.
        val routeLayer = LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID)

        routeLayer.setProperties(
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineWidth(5f),
                PropertyFactory.lineColor(Color.parseColor("#009688")))

        loadedMapStyle.addLayer(routeLayer)
    }

}
