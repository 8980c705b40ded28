// Stand-in for the web APIs the app calls and no machine here reaches: Nominatim's reverse
// geocoder, Google's geocoder and the Mapbox directions API. A small HTTPS server on
// 127.0.0.1:443 that answers in their formats from GeoPlaces, the nearest place to the point:
// within NEAR_KM a full address; within FAR_KM only the province and country (no settlement);
// farther nothing. Runs map the APIs' host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts
// and trust its certificate with -Djavax.net.ssl.trustStore=stubs/geoserver/geo.p12
// -Djavax.net.ssl.trustStorePassword=changeit (the certificate names those hosts).
package geoserver

import com.google.gson.Gson
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object GeoServer {

    const val HOST = "127.0.0.1"
    const val PORT = 443
    const val KEYSTORE_PASSWORD = "changeit"
    const val NEAR_KM = 30.0
    const val FAR_KM = 100.0

    /** Metres per second by Mapbox profile. */
    private val SPEEDS = mapOf("driving-traffic" to 11.0, "driving" to 13.9, "cycling" to 4.2, "walking" to 1.4)

    private val gson = Gson()
    private var server: HttpsServer? = null

    /** Key store file: -Dgeoserver.keystore, else stubs/geoserver/geo.p12 under the working directory. */
    private fun keyStoreFile(): File = File(System.getProperty("geoserver.keystore") ?: "stubs/geoserver/geo.p12")

    /**
     * Starts the server once (later calls do nothing). Its threads are daemons, so it does not keep
     * the JVM alive.
     */
    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStoreFile()).use { keyStore.load(it, KEYSTORE_PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray())
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagers.keyManagers, null, null)

        val httpsServer = HttpsServer.create(InetSocketAddress(HOST, PORT), 0)
        httpsServer.httpsConfigurator = HttpsConfigurator(sslContext)
        httpsServer.executor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "geoserver").apply { isDaemon = true }
        }
        httpsServer.createContext("/reverse") { answer(it, nominatimReverse(query(it))) }
        httpsServer.createContext("/maps/api/geocode/json") { answer(it, googleGeocode(query(it))) }
        httpsServer.createContext("/directions/v5/") { answer(it, mapboxDirections(it.requestURI.path, query(it))) }
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        val starter = Thread { httpsServer.start() }
        starter.isDaemon = true
        starter.start()
        starter.join()
        server = httpsServer
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Answer(val status: Int, val body: Any)

    private fun answer(exchange: HttpExchange, answer: Answer) {
        val bytes = gson.toJson(answer.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Query parameters; a repeated name keeps its last value. */
    private fun query(exchange: HttpExchange): Map<String, String> {
        val params = HashMap<String, String>()
        val raw = exchange.requestURI.rawQuery ?: return params
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            params[key] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
        return params
    }

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun nearest(lat: Double, lon: Double): Pair<GeoPlace, Double> =
        GeoPlaces.places.map { it to distanceKm(lat, lon, it.lat, it.lon) }.minByOrNull { it.second }!!

    private fun badRequest(message: String) = Answer(400, mapOf("error" to message))

    // GET /reverse?format=json&lat=..&lon=..
    private fun nominatimReverse(params: Map<String, String>): Answer {
        val lat = params["lat"]?.toDoubleOrNull()
        val lon = params["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null) return badRequest("Parameters lat and lon are required.")
        // Real Nominatim also serves other formats such as xml, geojson and geocodejson, and its
        // json reply adds fields such as licence, osm_type and osm_id; here any other format gets
        // a 400 and those fields are never sent.
        if (params["format"] != "json" && params["format"] != "jsonv2") return badRequest("Only format=json is served here.")
        val (place, km) = nearest(lat, lon)
        if (km > FAR_KM) return Answer(200, mapOf("error" to "Unable to geocode"))

        val address = LinkedHashMap<String, String>()
        if (km <= NEAR_KM) {
            place.houseNumber?.let { address["house_number"] = it }
            address["road"] = place.road
            if (place.kind != "none") address[place.kind] = place.settlement
        }
        address["state"] = place.state
        address["country"] = GeoPlaces.COUNTRY
        address["country_code"] = GeoPlaces.COUNTRY_CODE
        val body = LinkedHashMap<String, Any>()
        body["place_id"] = GeoPlaces.places.indexOf(place) + 1
        body["lat"] = place.lat.toString()
        body["lon"] = place.lon.toString()
        body["display_name"] = address.filterKeys { it != "country_code" }.values.joinToString(", ")
        body["address"] = address
        body["boundingbox"] = listOf(place.lat - 0.001, place.lat + 0.001, place.lon - 0.001, place.lon + 0.001).map { String.format(Locale.ROOT, "%.7f", it) }
        return Answer(200, body)
    }

    private fun component(name: String, shortName: String, vararg types: String) =
        mapOf("long_name" to name, "short_name" to shortName, "types" to types.toList())

    private fun googleResult(components: List<Map<String, Any>>, place: GeoPlace, type: String) = mapOf(
        "address_components" to components,
        "formatted_address" to components.joinToString(", ") { it["long_name"] as String },
        "geometry" to mapOf("location" to mapOf("lat" to place.lat, "lng" to place.lon), "location_type" to "APPROXIMATE"),
        "place_id" to "geo-${GeoPlaces.places.indexOf(place) + 1}-$type",
        "types" to listOf(type)
    )

    // GET /maps/api/geocode/json?latlng=lat,lng
    private fun googleGeocode(params: Map<String, String>): Answer {
        // Google's geocoder requires a key parameter and answers REQUEST_DENIED without a valid
        // one; this stub ignores the key and every parameter but latlng.
        val latLng = params["latlng"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
        if (latLng == null || latLng.size != 2) {
            return Answer(200, mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST"))
        }
        val (place, km) = nearest(latLng[0], latLng[1])
        if (km > FAR_KM) return Answer(200, mapOf("results" to emptyList<Any>(), "status" to "ZERO_RESULTS"))

        val region = component(place.state, place.state.removeSuffix(" Province"), "administrative_area_level_1", "political")
        val country = component(GeoPlaces.COUNTRY, GeoPlaces.COUNTRY_CODE.uppercase(), "country", "political")
        val results = ArrayList<Map<String, Any>>()
        if (km <= NEAR_KM) {
            val locality = component(place.settlement, place.settlement, "locality", "political")
            val street = ArrayList<Map<String, Any>>()
            place.houseNumber?.let { street.add(component(it, it, "street_number")) }
            street.add(component(place.road, place.road, "route"))
            results.add(googleResult(street + listOf(locality, region, country), place,
                if (place.houseNumber != null) "street_address" else "route"))
            results.add(googleResult(listOf(locality, region, country), place, "locality"))
        }
        results.add(googleResult(listOf(region, country), place, "administrative_area_level_1"))
        results.add(googleResult(listOf(country), place, "country"))
        return Answer(200, mapOf("results" to results, "status" to "OK"))
    }

    // GET /directions/v5/<user>/<profile>/<lon,lat;lon,lat...>[.json]?geometries=polyline6|polyline|geojson
    private fun mapboxDirections(path: String, params: Map<String, String>): Answer {
        // The Mapbox directions API requires an access_token and rejects a request without one;
        // this stub ignores the token and reads only the geometries parameter.
        val parts = path.removePrefix("/directions/v5/").split('/')
        if (parts.size != 3) return Answer(404, mapOf("code" to "NotFound", "message" to "Not Found"))
        val profile = parts[1]
        val speed = SPEEDS[profile] ?: return Answer(422, mapOf("code" to "InvalidInput", "message" to "Unknown profile $profile"))
        val points = parts[2].removeSuffix(".json").split(';').map { pair ->
            val lonLat = pair.split(',').map { it.toDoubleOrNull() }
            if (lonLat.size != 2 || lonLat[0] == null || lonLat[1] == null) {
                return Answer(422, mapOf("code" to "InvalidInput", "message" to "Coordinate is invalid: $pair"))
            }
            doubleArrayOf(lonLat[0]!!, lonLat[1]!!)
        }
        if (points.size < 2) return Answer(422, mapOf("code" to "InvalidInput", "message" to "Too few coordinates"))

        // The route goes straight from each point to the next.
        val legs = ArrayList<Map<String, Any>>()
        var distance = 0.0
        for (i in 1 until points.size) {
            val metres = distanceKm(points[i - 1][1], points[i - 1][0], points[i][1], points[i][0]) * 1000
            distance += metres
            legs.add(mapOf("distance" to round1(metres), "duration" to round1(metres / speed),
                "weight" to round1(metres / speed), "summary" to "${roadNear(points[i - 1])}, ${roadNear(points[i])}".trim(',', ' '),
                "steps" to emptyList<Any>()))
        }
        val geometry: Any = when (params["geometries"] ?: "polyline") {
            "geojson" -> mapOf("type" to "LineString", "coordinates" to points.map { listOf(it[0], it[1]) })
            "polyline6" -> PolylineUtils.encode(points.map { Point.fromLngLat(it[0], it[1]) }, 6)
            else -> PolylineUtils.encode(points.map { Point.fromLngLat(it[0], it[1]) }, 5)
        }
        val route = mapOf("geometry" to geometry, "distance" to round1(distance), "duration" to round1(distance / speed),
            "weight" to round1(distance / speed), "weight_name" to "routability", "legs" to legs)
        val waypoints = points.map { mapOf("name" to roadNear(it), "location" to listOf(it[0], it[1])) }
        return Answer(200, mapOf("code" to "Ok", "routes" to listOf(route), "waypoints" to waypoints,
            "uuid" to UUID.randomUUID().toString()))
    }

    private fun round1(value: Double) = (value * 10).roundToLong() / 10.0

    private fun roadNear(lonLat: DoubleArray): String {
        val (place, km) = nearest(lonLat[1], lonLat[0])
        return if (km <= NEAR_KM) place.road else ""
    }
}
