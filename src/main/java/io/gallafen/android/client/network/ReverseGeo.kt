/*
 * Turns a map coordinate into an Address by asking OpenStreetMap's Nominatim first and falling
 * back to Google's geocoding API when Nominatim gives no city, town or village or its reply cannot
 * be parsed. Control runs fetchAddressObj → fetchAddressObjRequest → makeUrlRequest, and on
 * fallback through fetchGoogleAddressObjRequest → makeGoogleUrlRequest. Results come back from
 * OkHttp worker threads and are posted to the main thread before the caller sees them. cancel()
 * shares the canceled flag and the two client fields with these paths, so that a late result is
 * dropped and no fallback begins.
 */
package io.gallafen.android.client.network

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.mapbox.mapboxsdk.geometry.LatLng
import io.gallafen.android.client.R
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.models.GeocodeData
import io.gallafen.android.client.models.GoogleGeocodeData
import io.gallafen.android.client.utils.OkHttpUtils
import io.gallafen.android.client.utils.Utils
import io.gallafen.android.client.views.Alert
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Each instance serves one coordinate; cancel() sets a flag that is never reset, so the instance
 * is not meant to be reused after cancelling.
 */
class ReverseGeo(val latLng: LatLng) {

    // Written on OkHttp's worker thread and read by cancel() on the main thread.
    @Volatile var okHttpClient: OkHttpClient? = null
    /**
     * Set only once the Google fallback runs, so cancel() finds it null if the fallback never
     * started.
     */
    @Volatile var okHttpClientGoogle: OkHttpClient? = null
    /**
     * Checked on the main thread before the caller's callback runs, and before the fallback
     * starts.
     */
    @Volatile private var canceled = false

    /**
     * The context must be an Activity. Every delivered result has either an address or a message,
     * never both; if the user picks close in the no-network alert, nothing is delivered.
     */
    fun fetchAddressObj(context: Context, callback: (Address?, String?) -> Unit) {
        fetchAddressObjRequest(context){ address, message ->
            callback(address, message)
        }
    }

    private fun fetchAddressObjRequest(context: Context, callback: (Address?, String?) -> Unit) {
        // A non-Activity context throws ClassCastException here, before any network check.
        val activity = context as Activity
        if (Network.isNetworkConnected(context)) {
           val reverseGeoUrl =  "https://nominatim.openstreetmap.org/reverse?" +
                   "format=xml&lat=${latLng.latitude}&lon=${latLng.longitude}&zoom=18&addressdetails=1" +
                   "&format=json&accept-language=en&email=contact@mail.example"
            // Every result, including the Google fallback's, passes through this lambda, so the
            // canceled check below guards both paths.
            makeUrlRequest(context, reverseGeoUrl){address: Address?, message: String? ->
                activity.runOnUiThread {
                    if (!canceled) callback(address, message)
                }
            }
        } else {
            val message = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            // Try again restarts the whole lookup from Nominatim. Otherwise the app is closed and
            // the callback is never called.
            Alert.alertCloseAppTryAgain(context, message){isTryAgain ->
                if (isTryAgain) {
                    fetchAddressObjRequest(context){address: Address?, message: String? ->
                        callback(address, message)
                    }
                } else {
                    Utils.closeApp()
                }

            }

        }
    }

    private fun makeUrlRequest(
        context: Context,
        url: String,
        callback: (Address?, String?) -> Unit
    ) {
        if (Network.isNetworkConnected(context)) {
            // The tag is what cancel() passes along with the client to reach this request.
            val request = Request.Builder()
                .url(url)
                .tag("okHttpClientTag")
                .build()

            // A fresh client is built per request and stored in the field so that cancel() can
            // reach it. A later request replaces the reference.
            okHttpClient = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build()

            val call = okHttpClient?.newCall(request)

            call?.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // A null body makes !! throw, and like any parse error it lands in the
                        // catch below and triggers the Google fallback rather than an error
                        // message.
                        val jsonStr = response.body()?.string()!!
                        val gson = GsonBuilder().create()
                        val data = gson.fromJson(jsonStr, GeocodeData::class.java)
                        val address = data.address
                        // Any one of city, town or village counts as a settlement. A missing
                        // address object makes all three checks null and sends the lookup to
                        // Google.
                        if (address?.city != null || address?.town != null || address?.village != null) {
                            callback(address, null)
                        } else {
                            // No settlement found, fall back to Google geocoding
                            fetchGoogleAddressObjRequest(context){address: Address?, message: String? ->
                                callback(address, message)
                            }
                        }
                    } catch (e: Exception) {
                        fetchGoogleAddressObjRequest(context){address: Address?, message: String? ->
                            callback(address, message)
                        }
                    }

                }

                override fun onFailure(call: Call, e: IOException) {
                    // A call cancelled through cancel() fails with this message and is ignored
                    // silently, so no error reaches the caller.
                    if (e.message != "Canceled") {
                        val message =
                            context.getString(
                                R.string.Failed_to_execute_request_Please_try_again_code_XXX,
                                513
                            )
                        // Only a transport failure gives an error here; a parse failure falls back
                        // to Google instead.
                        callback(null, message)
                    }
                }
            })
        } else {
            val message = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, message){isTryAgain ->
                if (isTryAgain) {
                    fetchAddressObjRequest(context){ address: Address?, message: String? ->
                        callback(address, message)
                    }
                } else {
                    Utils.closeApp()
                }

            }
        }
    }

    /**
     * Runs on the OkHttp worker thread of the first request, since it is called from onResponse.
     */
    private fun fetchGoogleAddressObjRequest(context: Context, callback: (Address?, String?) -> Unit) {
        // A cancel() that came while the first response was parsed starts no fallback.
        if (canceled) return
        // Needed only to post the result back to the main thread.
        val activity = context as Activity
        if (Network.isNetworkConnected(context)) {
            Log.d("ReverseGeo", "Google Reverse Geo")

            // The key comes from string resources and is put into the query string.
            val googleApiKey = context.getString(R.string.google_geocoding_key)
            val googleReverseGeoUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" +
                    "${latLng.latitude},${latLng.longitude}&language=en" +
                    "&key=$googleApiKey"

            // The result hops to the main thread here and then again in the Nominatim wrapper that
            // this callback chains into.
            makeGoogleUrlRequest(context, googleReverseGeoUrl) { address: Address?, message: String? ->
                activity.runOnUiThread {
                    callback(address, message)
                }
            }
        } else {
            val message = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, message){isTryAgain ->
                if (isTryAgain) {
                    fetchGoogleAddressObjRequest(context){address: Address?, message: String? ->
                        callback(address, message)
                    }
                } else {
                    Utils.closeApp()
                }

            }
        }
    }

    private fun makeGoogleUrlRequest(
        context: Context,
        url: String,
        callback: (Address?, String?) -> Unit
    ) {
        if (Network.isNetworkConnected(context)) {
            val request = Request.Builder()
                .url(url)
                .tag("okHttpClientGoogleTag")
                .build()

            // Kept in its own field so cancel() can stop the fallback independently of the first
            // client.
            okHttpClientGoogle = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build()

            val call = okHttpClientGoogle?.newCall(request)

            call?.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val jsonStr = response.body()?.string()!!
                        val gson = GsonBuilder().create()
                        val data = gson.fromJson(jsonStr, GoogleGeocodeData::class.java)
                        // First result that contains a locality component
                        val result = data.results.find {
                            // Only the first entry of each component's types is compared; a
                            // component with an empty types list throws, which ends in the 532
                            // error below.
                            it.address_components.any { component -> component.types[0] == "locality" }
                        }
                        // Searches all results independently of result above, so the city may come
                        // from a different result. A locality name with a space, hyphen, digit or
                        // non-Latin letter fails the regex and is skipped; if none qualifies, city
                        // stays null.
                        val city: String? = data.results.find {result ->
                            result.address_components.any{address ->
                                address.types[0] == "locality" && Regex("^[a-zA-Z]+\$").matches(address.long_name)
                            }
                        }?.address_components?.find{address ->
                            address.types[0] == "locality" && Regex("^[a-zA-Z]+\$").matches(address.long_name)
                        }?.long_name

                        var house: String? = null
                        var street: String? = null
                        var town: String? = null
                        var district: String? = null
                        var region: String? = null
                        // Stays at this default unless the chosen result has a country component.
                        var country: String = "Armenia"


                        if (result != null) {
                            for (addr in result.address_components) {
                                val longName = addr.long_name
                                // Components later in the list overwrite earlier ones of the same
                                // first type.
                                when(addr.types[0]) {
                                    "street_number" -> house = longName
                                    "route" -> street = longName
                                    "country" -> country = longName
                                    "administrative_area_level_1" -> region = longName
                                }
                            }
                        }

                        // Arguments are positional, so their order has to match Address's
                        // constructor.
                        val address =
                            Address(
                                house,
                                street,
                                city,
                                town,
                                district,
                                region,
                                country,
                                "AM"
                            )

                        // A missing city rejects the whole address even when street or region were
                        // found, and the caller gets a message instead.
                        if (address.city == null) {
                            val message = context.getString(R.string.Please_specify_city_village_as_initial_and_final_locations)
                            callback(null, message)
                        } else {
                            callback(address, null)
                        }
                    } catch (e: Exception) {
                        // Any exception while parsing, including a null body, ends the lookup
                        // here; there is no further fallback.
                        val message = context.getString(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 532)
                        callback(null, message)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    if (e.message != "Canceled") {
                        val message = context.getString(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 825)
                        callback(null, message)
                    }
                }
            })
        } else {
            val message = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, message){isTryAgain ->
                if (isTryAgain) {
                    // Unlike the retry in makeUrlRequest, this retries only the Google request and
                    // does not go back to Nominatim.
                    fetchGoogleAddressObjRequest(context){ address: Address?, message: String? ->
                        callback(address, message)
                    }
                } else {
                    Utils.closeApp()
                }

            }
        }
    }

    /**
     * Clearing each field after cancelling makes a repeated cancel() a no-op. A result that is
     * still on its way is dropped, and no fallback request starts after it.
     */
    fun cancel() {
        // Set before the calls are touched, so a response already being parsed is dropped by the
        // checks in fetchAddressObjRequest and fetchGoogleAddressObjRequest.
        canceled = true
        if (okHttpClient != null) {
            // The tag matches the one set on the Nominatim request in makeUrlRequest.
            OkHttpUtils.cancelCallWithTag(okHttpClient!!, "okHttpClientTag")
            okHttpClient = null
        }
        if (okHttpClientGoogle != null) {
            OkHttpUtils.cancelCallWithTag(okHttpClientGoogle!!, "okHttpClientGoogleTag")
            okHttpClientGoogle = null
        }

    }

    companion object {
        /**
         * Applied separately to connect, write and read, so each phase of a request may take up to
         * 10 seconds.
         */
        val TIMEOUT  = 10L // Seconds
    }
}
