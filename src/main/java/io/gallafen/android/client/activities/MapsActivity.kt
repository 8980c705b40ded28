/*
 * Runs the client's map screen for ordering a ride. A Mapbox map shows the user's location, and
 * the client places start and end markers. The order is saved to the database, and online drivers
 * are searched and filtered by city, direction, time window and fare. Offer dialogs let the client
 * accept a driver, propose a fare or move on, and an accepted driver is tracked with an animated
 * car marker. The start order is onCreate, then getMapAsync and onMapReady, then the style
 * callback, then enableLocationComponent, which fetches the current user once location permission
 * is granted. Much of the ride state lives in the companion object and in Shared.currentClient,
 * and many helper callbacks receive this activity so they can call back into its internal and
 * public methods.
 */
package io.gallafen.android.client.activities

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.google.android.libraries.places.api.Places
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.tooltip.Tooltip
import io.gallafen.android.client.R
import io.gallafen.android.client.anim.AnimatingMarker
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.Marker
import io.gallafen.android.client.models.UidDriver
import io.gallafen.android.client.network.ReverseGeo
import io.gallafen.android.client.utils.Player
import io.gallafen.android.client.utils.PulseAnimation
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import io.gallafen.android.client.utils.SettingsFromDBHelper
import io.gallafen.android.client.views.Alert
import io.gallafen.android.client.views.DynamicView
import io.gallafen.android.client.views.ProgressBarDialog
import java.text.SimpleDateFormat
import java.util.ArrayList
import android.annotation.SuppressLint
import android.graphics.Color
import android.location.Location
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.Toolbar
import android.util.Log
import android.widget.Button
import android.widget.TextView
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize
import com.mapbox.mapboxsdk.utils.ColorUtils
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.CheckForUpdate
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.EditText
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.Style
import io.gallafen.android.client.extensions.moveCameraTo
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.network.Listeners
import kotlinx.android.synthetic.main.activity_maps.*
import io.gallafen.android.client.extensions.filterDriversInClientCity
import io.gallafen.android.client.extensions.filterDriversInSRMode
import io.gallafen.android.client.extensions.filterDriversInSameWayMode
import io.gallafen.android.client.network.Network
import com.google.maps.android.PolyUtil
import io.gallafen.android.client.extensions.filterInSameTimeIntervalsAs
import io.gallafen.android.client.extensions.filterWhosePathsNearInSameDirectionAs
import io.gallafen.android.client.extensions.moveCameraToRegion
import io.gallafen.android.client.extensions.removeDrivers
import io.gallafen.android.client.extensions.sortByCost
import io.gallafen.android.client.extensions.sortByMeanDistanceTo
import io.gallafen.android.client.utils.Route
import taxi.bridge.android.driver.extensions.convertToMapboxLatLng
import android.widget.ProgressBar
import io.gallafen.android.client.extensions.hasValidRoute
import java.util.Calendar
import java.util.HashMap
import kotlin.math.absoluteValue
import kotlin.text.toIntOrNull
import io.gallafen.android.client.extensions.createAddressObj
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlin.jvm.internal.Ref

/**
 * Serves as the callback target for location permissions, map readiness, settings fetched from the
 * database, map move gestures and the how-to-use overlay's OK button, so most flows re-enter the
 * class through these overrides or through helper objects built with this.
 */
class MapsActivity : AppCompatActivity(), PermissionsListener, OnMapReadyCallback,
    SettingsFromDBHelper.OnSettingsFetchedListener, MapboxMap.OnMoveListener, DynamicView.OnOkClickListener {

    //shared variables for sync use in other default static methods
    companion object{
        /**
         * Request code for the place search screen; onActivityResult matches it and reads "lat"
         * and "lon" extras from the returned intent.
         */
        const val SEARCH_ACTIVITY_ID = 34829
        val TAG : String = MapsActivity::class.java.simpleName
        val LOCATION_REQUEST_CODE = 1
        /**
         * Request code for the CALL_PHONE permission; onRequestPermissionsResult handles it here
         * and passes every other code to permissionsManager.
         */
        val CALL_PHONE_CODE = 2
        /**
         * Bundle key read by updateValuesFromBundle to restore requestingLocationUpdates.
         */
        val REQUESTING_LOCATION_UPDATES_KEY: String = "requesting_location_updates"
        // The client's date, e.g. the default "00.00.19 00:00", is in this format.
        @SuppressLint("SimpleDateFormat")
        var dateFormatter = SimpleDateFormat("dd.MM.yy HH:mm")
        /**
         * Published only inside the style-loaded callback of onMapReady, so other code sees null
         * until the map style has loaded.
         */
        var mMapShared: MapboxMap? = null
        /**
         * Destroyed in onDestroy when it has been set.
         */
        var mSymbolManagerShared: SymbolManager? = null
        /**
         * Created on first use by placeLineOnMap and reused for every later line.
         */
        var mLineManagerShared: LineManager? = null
        /**
         * Start address from reverse geocoding or parsed from the stored client record; null means
         * not known yet, and getCurrentClientLocationsAddresses only looks up an address while it
         * is null.
         */
        var address_i: Address? = null
        /**
         * Final address, treated like address_i; inSameCityMode needs both to be non-null, and
         * clearScene and activateAdjustLocationFor reset both to null.
         */
        var address_f: Address? = null
        /**
         * Candidate drivers consumed by mainLoopSR, which removes each entry it moves into
         * uidDriversSorted and removes a declined driver from the offer dialog; clearSearchingData
         * empties it.
         */
        var uidDrivers : ArrayList<UidDriver> = ArrayList()
        /**
         * Start marker on the map; removed and nulled by clearScene and activateAdjustLocationFor
         * before a new one can be placed.
         */
        var markerInit: Marker? = null
        var markerFinal: Marker? = null
        /**
         * Settings map from the database, empty until onSettingsFetchedListener replaces it; keys
         * read here are the two ClientAPP_ForceToUpdate flags, ClientAPP_ThickRouteThickness and
         * allowFreeRide.
         */
        var settingsFromDB: HashMap<String, Any> = HashMap()
        private lateinit var mLinearLayout : LinearLayout



        /////////////////////////////////////// ANIMATING DRIVERS /////////////////////////////////////////////////
        var animatingDriverMarker : AnimatingMarker? = null
    }

    /**
     * Set in onMapReady; any use before that, such as checkMapIsReadyThen, throws because the
     * property is lateinit.
     */
    lateinit var mMap: MapboxMap
    private lateinit var mMapView: MapView
    /**
     * Assigned only in enableLocationComponent when location permission is still missing; the
     * permission result then comes back through onRequestPermissionsResult to onPermissionResult.
     */
    private lateinit var permissionsManager: PermissionsManager
    lateinit var mContext: Context
    lateinit var player:Player
    lateinit var pulseAnimation: PulseAnimation
    /**
     * Polygon built around the thick-route driver's path with the configured thickness; cleared in
     * clearSearchingData.
     */
    var thickRoute: Polygon? = null
    /**
     * Driver whose route is drawn thick; nextButtonHandler and nextDriverSameCity use it to skip
     * or re-offer that driver.
     */
    private var thickRouteDriver: Driver? = null
    /**
     * Kept so cancel can stop a start-address lookup that is still running.
     */
    private var reverseGeoInit: ReverseGeo? = null
    private var reverseGeoFinal: ReverseGeo? = null
    lateinit var progressBarDialog: ProgressBarDialog
    lateinit var firebaseUser: FirebaseUser
    /**
     * Stored before the CALL_PHONE request so the number can be dialled once the permission result
     * arrives.
     */
    private var acceptedDriverPhone: String? = null
    /**
     * The offer dialog currently shown; the methods that show a new offer dismiss this one first,
     * and clearScene drops the reference.
     */
    var alertAcceptOfferNextDialog: AlertDialog? = null

    // Tooltips
    var onMarkerClickedTooltip: Tooltip? = null
    /**
     * First hint, asking to move the map; onMoveEnd dismisses it and shows onMarkerClickedTooltip.
     */
    var onMapMoveTooltip: Tooltip? = null
    var onSubmitClickedTooltip: Tooltip? = null

    var showTooltipSetHandler: Handler? = null // Handler for delayed hiding of tooltip
    var showTooltipSetRunnable: Runnable? = null // to create crossCall method for tooltip hiding

    // Dynamic Views
    var showHowToUseDV: DynamicView? = null

    /**
     * Fixed points given longitude first, as Point.fromLngLat expects.
     */
    val origin = Point.fromLngLat(44.570342, 40.206347)
    val destination = Point.fromLngLat(44.464953, 40.20876)
    private var MAKI_ICON_CAFE = "cafe-15"
    private var MAKI_ICON_HARBOR = "harbor-15"
    private var MAKI_ICON_AIRPORT = "airport-15"

    /**
     * Becomes true only after activateLocationComponent succeeds; getCurrentLocation and the
     * enable/disable methods check it so the location component is not touched before activation.
     */
    private var locationComponentIsActivated = false
    /**
     * Zoom and tilt used when the camera moves to a place picked on the search screen.
     */
    val ZOOM_LEVEL = 18.0
    val TILT_LEVEL = 40.0

    /**
     * Drivers inside the current time tolerance, gathered by mainLoopSR so the lowest fare among
     * them can be offered.
     */
    private var uidDriversSorted = ArrayList<UidDriver>()
    /**
     * Last driver offered; the BACK answer in the no-other-drivers dialogs offers this driver
     * again.
     */
    private var lastAlertedUidDriver : UidDriver? = null

    val myCameraMode = CameraMode.TRACKING_GPS_NORTH
    val myRenderMode = RenderMode.COMPASS

    /**
     * Set by activateAdjustLocationFor; nextDriverSameCity then works through the adjust-location
     * flow instead of the accept queue, and clearSearchingData resets it.
     */
    private var adjustLocationBtnBeenTapped: Boolean = false

    var showHowToUse: Boolean = false

    // Requesting location updates of the user
    private var requestingLocationUpdates = true

    // Order rules fields
    private var inSameModeDrivers = ArrayList<Driver>()

    /**
     * Queue of drivers still to offer, consumed from the front by iterateOverDriversToAccept.
     */
    private var driversToAccept = ArrayList<Driver>()
    /**
     * Drivers whose time intervals match the client's, as last computed by
     * searchForSameWaySameCitySCH.
     */
    var inSameTimeIntervalDrivers = ArrayList<Driver>()

    /**
     * Latest driver position from the location listener; reset to null in clearScene.
     */
    var driverCurrentLocation: LatLng? = null

    // Min and max time intervals of inSameTimeIntervalDrivers objects which are shown to user
    val TIME_INTERVAL_DEFAULT_WIDE = 60L * 1000L * 5L // 5 min
    /**
     * 900 000 ms, which is 15 minutes; with the 5 minute default step, mainLoopSR scans at 5 and
     * 10 minutes and stops once the width reaches 15, because the check is strictly less than.
     */
    val TIME_INTERVAL_MAX_WIDE = 900L * 1000L
    /**
     * Tolerance width used by mainLoopSR; it grows between calls and only clearScene resets it to
     * 0.
     */
    var timeTolerance = 0L
    /**
     * Time window passed to filterInSameTimeIntervalsAs; clearSearchingData resets it to 5 minutes
     * and moveToNextTimeInterval widens it.
     */
    var withinTimeInterval: Long = 0
    val TIME_INTERVAL_STEP: Long = 60 * 1000 * 5 // 5 min

    // On until FetchCurrentUserCallback finds a client that did not order a taxi.
    var inTaxiMode = true
    /**
     * True for a ride now and false for a scheduled ride; set by alertSelectWhen and restoreScene,
     * and reset to true by clearScene.
     */
    var inNormalMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this

        // Runs before setContentView, so the locale step comes before any layout or string is
        // inflated on this screen.
        SHARED_PREFERENCES.loadLocale(mContext, applicationContext)

        // Without a signed-in user the activity finishes here, before setContentView, so no layout
        // is inflated and lateinit fields such as mMapView and progressBarDialog stay uninitialised.
        firebaseUser = FirebaseAuth.getInstance().currentUser  ?: return finish()

        // The Mapbox instance must exist before the layout holding the MapView is inflated on the
        // next line.
        Mapbox.getInstance(mContext, getString(R.string.mapbox_access_token))
        setContentView(R.layout.activity_maps)
        mMapView = findViewById(R.id.mapView)

        // The MapView needs every activity lifecycle event forwarded; this call and the overrides
        // below do that.
        mMapView.onCreate(savedInstanceState)
        // The map arrives later in onMapReady; map-dependent work must wait for that callback.
        mMapView.getMapAsync(this)

        // Initialize the Places SDK with the API key
        Places.initialize(mContext, getString(R.string.google_places_key))

        createToolbar()
        setBtnListeners()
        createPlayer()

        // Shown by cancelConfirm and hidden by startUp.
        progressBarDialog = ProgressBarDialog(mContext)

        // Initialise settings fetching from DB
        SettingsFromDBHelper.with(mContext)
            .onUpdateCheck(this)
            .check()

        // Make interface shown on lock screen
        toBeShownOnLockScreen()

        // Pulse animation
        pulseAnimation = PulseAnimation(findViewById(R.id.pulse_anim))
    }

    /*
     * Creates editable view to show user how to work with MapsActivity.kt UI
     */
    fun showHowToUse() {
        // The overlay is added on top of activity_maps, and its OK button reaches onOkClick
        // through the listener set next.
        showHowToUseDV = Alert.alertShowHowToUse(mContext, findViewById(R.id.activity_maps))
        showHowToUseDV?.setOnOkClickListener(this)
        // The first hint is anchored to btn_null; onMoveEnd swaps it for the marker hint after the
        // user moves the map.
        onMapMoveTooltip = showTooltip(
            findViewById(R.id.btn_null), Gravity.TOP,
            getString(R.string.Move_map_to_START_location)
        )
    }

    /**
     * Display a tooltip popup above a visible view
     *
     * @param v       The view to attach tooltip to
     * @param msg     The text to display
     */
    fun showTooltip(v: View, gravity: Int, msg: String): Tooltip {
        // The tooltip closes on a tap; it is returned so callers can keep it and dismiss it later.
        val tooltip = Tooltip.Builder(v)
            .setText(msg)
            .setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite))
            .setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryTrans))
            .setGravity(gravity)
            .setCornerRadius(8.0f)
            .setDismissOnClick(true)
            .show()
        return tooltip
    }

    /*
    * Displays tooltip with hint that END location isn't mandatory
    */
    fun showTooltipSet() {
        // Display tool tip for 8 seconds
        onSubmitClickedTooltip = showTooltip(
            findViewById(R.id.btn_submit), Gravity.TOP,
            getString(R.string.Click_here_to_place_the_order_it_will_be_placed_without_the_END_location)
        )
        showTooltipSetHandler = Handler()
        showTooltipSetRunnable = TooltipRunnable(this)
        // The submit tooltip is dismissed after 8 seconds and the hints go on to the END location.
        // clearTooltipData removes this runnable so a stale dismiss cannot fire later.
        showTooltipSetHandler?.postDelayed(showTooltipSetRunnable, 8000L)
    }

    /*
     * Updates sharedPreference, according to which main info dialog won't be shown on next launch
     */
    private fun doNotShowHowToUseNextTime() {
        // Only called when showHowToUse is false, so false is what gets stored under
        // KEY_SHOW_INFO_1.
        val prefs = getSharedPreferences("PREFS", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(Globals.KEY_SHOW_INFO_1, showHowToUse)
        editor.apply()
    }

    /**
     * A ticked checkbox makes showHowToUse false and saves that; either way the overlay is removed
     * and clearTooltipData also sets showHowToUse to false, which ends the hints for this session.
     */
    override fun onOkClick() {
        if (showHowToUseDV != null) {
            showHowToUse = !showHowToUseDV!!.cbChecked
            if (!showHowToUse) {
                doNotShowHowToUseNextTime()
            }
            findViewById<RelativeLayout>(R.id.activity_maps).removeView(showHowToUseDV)
            clearTooltipData()
        }
    }

    /**
     * The stored volume is a percentage from 0 to 100 with a default of 100; for example 40
     * becomes 0.4f for the player.
     */
    private fun createPlayer() {
        player = Player(mContext)
        // Retrieve SharedPreferences for notification volume
        val sharedPreferences = getSharedPreferences("PREFS", MODE_PRIVATE)!!
        val notificationVolume = sharedPreferences.getInt("notification_volume", 100)
        player.setVolume(notificationVolume / 100f)
    }

    /*
     * To clear tooltip and delayed with it data to prevent showing it while not needed
     */
    private fun clearTooltipData() {
        // The delayed runnable is removed first so it cannot reopen hints after they are cleared.
        showTooltipSetHandler?.removeCallbacks(showTooltipSetRunnable)
        showHowToUse = false
        onMapMoveTooltip?.dismiss()
        onMarkerClickedTooltip?.dismiss()
        onSubmitClickedTooltip?.dismiss()
        showHowToUseDV = null
        onMapMoveTooltip = null
        onMarkerClickedTooltip = null
        onSubmitClickedTooltip = null
    }

    /**
     * A CALL_PHONE grant retries the call with the stored number; a denial does nothing further.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == CALL_PHONE_CODE) {
            // grantResults can be empty when the request is interrupted, so emptiness is checked
            // before the first entry is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                acceptedDriverPhone?.let { checkPermissionsAndCall(it) }
            }
        } else {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Without location permission the screen finishes; with it, the location component is enabled
     * on the current style, which is loaded because the request started from inside the style
     * callback.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            enableLocationComponent(mMap.style!!)
        } else {
            Toast.makeText(this, R.string.user_location_permission_not_granted, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun requestPermission(activity: AppCompatActivity, permissionType: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permissionType), requestCode)
    }


    override fun onMapReady(mapboxMap: MapboxMap) {
        mMap = mapboxMap

        // Compass, rotation, logo and attribution are turned off, so the map always stays
        // north-up.
        mMap.uiSettings.isCompassEnabled = false
        mMap.uiSettings.isRotateGesturesEnabled = false
        mMap.uiSettings.isLogoEnabled = false
        mMap.uiSettings.isAttributionEnabled = false

        // The lambda runs only after the style has loaded; mMapShared, map text and the location
        // component are all set up only then.
        mMap.setStyle("mapbox://styles/mapbox/streets-v11") {
            mMapShared = mMap
            setupMapText()
            SHARED_PREFERENCES.setMapboxLanguage(applicationContext, it, findViewById(R.id.mapView))
            enableLocationComponent(it)
        }

        // Registers this activity for move gestures; only onMoveEnd does any work.
        mMap.addOnMoveListener(this)
    }

    /**
     * Restyles every layer whose id contains "building" with a larger font and a fixed color; any
     * failure, including a missing style, ends with a short toast.
     */
    private fun setupMapText() {
        try {
            val style = mMap.style

            style!!.layers.forEach {
                val id = it.id
                Log.d("IDs", "id = $id")
                if (id.contains("building")) {
                    it.setProperties(
                        textSize(18f),
                        textFont(arrayOf("Arial Unicode MS Regular")),
                        textColor(Color.parseColor("#514CB8"))
                    )
                }
            }
        } catch (e: Exception) {
            Toast.makeText(mContext, "Failed to enlarge map text", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The hint moves to the marker button only while hints are on, in taxi mode, for a ride now,
     * and before a search has started, shown by the search/cancel button being unselected.
     */
    override fun onMoveEnd(detector: MoveGestureDetector) {
        if (showHowToUse && inTaxiMode && inNormalMode) {
            if (!findViewById<Button>(R.id.btn_search_cancel).isSelected) {
                onMapMoveTooltip?.dismiss()

                // The null check keeps repeated move gestures from stacking marker hints.
                if (onMarkerClickedTooltip == null) {
                    onMarkerClickedTooltip = showTooltip(
                        findViewById<Button>(R.id.btn_marker),
                        Gravity.TOP,
                        getString(R.string.Click_here_to_confirm_START_location)
                    )
                }
            }
        }
    }

    /**
     * Each marker kind has its own layer and source ids from Globals, so start, final and car
     * markers can exist at the same time.
     */
    internal fun placeInitMarker(latLng: LatLng): Marker {
        val idLayer = Globals.ID_IMAGE_LAYER_FOR_INIT_MARKER
        val idSource = Globals.ID_IMAGE_SOURCE_FOR_INIT_MARKER

        return Marker(R.drawable.client_marker_init, idLayer, idSource, latLng, mContext)
    }

    internal fun placeFinalMarker(latLng: LatLng): Marker {
        val idLayer = Globals.ID_IMAGE_LAYER_FOR_FINAL_MARKER
        val idSource = Globals.ID_IMAGE_SOURCE_FOR_FINAL_MARKER

        return Marker(R.drawable.client_marker_final, idLayer, idSource, latLng, mContext)
    }

    /**
     * Builds the car marker with the same Marker class and wraps it so animate can move it between
     * locations.
     */
    private fun placeCarMarker(latLng: LatLng): AnimatingMarker {
        val idLayer = Globals.ID_IMAGE_LAYER_FOR_CAR_MARKER
        val idSource = Globals.ID_IMAGE_SOURCE_FOR_CAR_MARKER

        val marker = Marker(R.drawable.car_marker, idLayer, idSource, latLng, mContext)

        val animatingMarker = AnimatingMarker(marker)

        // Anchors the car image at its center, so the car sits on the reported location instead of
        // above it.
        animatingMarker.marker.setAnchorPoint("center", arrayOf(0.0f, 0.0f))

        return animatingMarker
    }

    /**
     * Returns null when the map style is missing or not fully loaded, because the block below then
     * never runs. The lambda runs synchronously, so line is already set when the method returns.
     */
    private fun placeLineOnMap(latLngs: java.util.ArrayList<LatLng>): Line? {
        var line: Line? = null

        checkMapIsReadyThen {
            // The line manager is shared and created on first use
            if (mLineManagerShared == null)
                // style!! is safe to assume here because checkMapIsReadyThen runs this block only
                // with a fully loaded style.
                mLineManagerShared = LineManager(mMapView, mMap, mMap.style!!)

            val lineOptions = LineOptions()
                .withLatLngs(latLngs)
                .withLineColor(ColorUtils.colorToRgbaString(Color.RED))
                .withLineWidth(3.0f)

            // The line is red and 3 px wide, and it is created through the shared manager.
            line = mLineManagerShared?.create(lineOptions)
        }

        return line
    }

    /**
     * The toolbar becomes the action bar with its title hidden.
     */
    private fun createToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * Replaces the whole settings map, then runs the update check on the new values.
     */
    override fun onSettingsFetchedListener(settings: HashMap<String, Any>) {
        settingsFromDB = settings

        checkForAppUpdate(settingsFromDB)
    }

    /**
     * Both flags must be Boolean values; if either is missing or of another type nothing happens,
     * and an update check starts only when forcing is true.
     */
    private fun checkForAppUpdate(settings: HashMap<String, Any>) {
        (settings["ClientAPP_ForceToUpdateToLatestVersion"] as? Boolean)?.let { forceToUpdate ->
            (settings["ClientAPP_ForceToUpdateIsImmediate"] as? Boolean)?.let { isImmediate ->

                if (forceToUpdate) {
                    CheckForUpdate(mContext, findViewById(R.id.activity_maps), isImmediate).check()
                }

            }
        }
    }

    /**
     * Three outcomes: no style does nothing, a style still loading shows a toast and drops the
     * work, and a loaded style runs the work at once.
     */
    internal fun checkMapIsReadyThen(stuffToDo: () -> Unit) {
        // Does nothing while the map has no style yet
        if (mMap.style != null) {
            if (mMap.style!!.isFullyLoaded) {
                stuffToDo()
            } else {
                Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows an alert when there is no location or the component is not active, but still returns
     * whatever lastKnownLocation gave, which may be null.
     */
    internal fun getCurrentLocation(): Location? {
        val currentLocation = mMap.locationComponent.lastKnownLocation

        if (currentLocation == null || !locationComponentIsActivated)
            Alert.alertTitleBtn(
                mContext,
                getString(R.string.Failed_to_get_your_location_Please_make_sure_the_GPS_is_turned_on_and_try_again),
                getString(R.string.OK),
                handlerFunc0Arg = GetCurrentLocationAction
            )

        return currentLocation
    }

    /**
     * Wires the five buttons; marker and submit go to methods of this class, and the others go to
     * listener objects that hold this activity.
     */
    private fun setBtnListeners() {
        val btnCurrLoc = findViewById<FloatingActionButton>(R.id.btn_curr_loc)
        btnCurrLoc.setOnClickListener(LocateButtonListener(this))

        val btnSearchCancel = findViewById<Button>(R.id.btn_search_cancel)
        btnSearchCancel.setOnClickListener(SearchCancelClickListener(this))

        val btnMarker = findViewById<Button>(R.id.btn_marker)
        btnMarker.setOnClickListener {
            markerButtonHandler()
        }

        val btnSettings = findViewById<Button>(R.id.btn_settings)
        btnSettings.setOnClickListener(SettingsClickListener(this))

        val btnSubmit = findViewById<Button>(R.id.btn_submit)
        btnSubmit.setOnClickListener {
           submitButtonHandler()
        }
    }

    @SuppressLint("RestrictedApi")
    internal fun activatePhoneAndDriverLocationBtns(driver: Driver) {
        findViewById<RelativeLayout>(R.id.driver_info_lay).visibility = View.VISIBLE

        val btnPhone = findViewById<FloatingActionButton>(R.id.btn_phone)

        btnPhone.setOnClickListener {
            checkPermissionsAndCall(driver.phone)
        }

        val btnDriversLocation = findViewById<FloatingActionButton>(R.id.btn_driver_location)

        btnDriversLocation.setOnClickListener(DriverLocationClickListener(this))

        // The driver's saved coordinates feed the arrival estimate shown in the panel.
        val driverLatLng = LatLng(driver.loc_latitude, driver.loc_longitude)

        updateDriverArrivingTime(driver.date, driverLatLng)

        findViewById<TextView>(R.id.driver_info_fare).text =
            " " + Shared.currentClient.cost + " " + getString(R.string.dram)

        // A taxi ride with cost 0 is billed by distance, so the fare line is replaced by the
        // by-kilometer text.
        if (inTaxiMode && Shared.currentClient.cost == 0)
            findViewById<TextView>(R.id.driver_info_fare).text =
                " ${getString(R.string.by_kilometer)}"


        findViewById<TextView>(R.id.driver_info_car_number).text =
            " ${driver.car_number}"

        findViewById<TextView>(R.id.driver_info_car).text =
            " ${driver.car_color} ${driver.car_mark} ${driver.car_model}"
    }

    /**
     * Leaves the text alone once it shows the driver-arrived or ride-started notice; otherwise a
     * scheduled ride shows the driver's date and a ride now shows an estimate, and a null date on
     * a scheduled ride leaves the old text.
     */
    private fun updateDriverArrivingTime(
        driverDate: String?,
        driverLatLng: LatLng
    ) {
        if (driver_info_time.text != getString(R.string.notification__driver_is_in_the_place)) {
            if (driver_info_time.text != getString(R.string.notification__ride_has_been_started)) {
                if (!inNormalMode) {
                    if (driverDate != null) {
                        driver_info_time.text = " $driverDate"
                    }
                } else {
                    // For a ride now the estimate is a minute range from whenTheDriverArrives, for
                    // example " 6 - 9 " followed by the minutes word.
                    val whenTheDriver = whenTheDriverArrives(driverLatLng)
                    driver_info_time.text = " $whenTheDriver ${getString(R.string.min)}"
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun dismissPhoneAndDriverLocationBtns() {
        driver_info_lay.visibility = View.INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        toBeShownOnLockScreen()
    }

    private fun toBeShownOnLockScreen() {
        // Keeps the screen on and dismisses the keyguard so a waiting client sees driver updates
        // on a locked device.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // From API 27 the activity methods replace the older window flags used in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The whole body, including the super call, runs only when the result carries an intent.
        data?.also {
            if (requestCode == SEARCH_ACTIVITY_ID) {
                if (resultCode == Activity.RESULT_OK) {
                    // These default coordinates are used only when the search result lacks the
                    // extras.
                    val lat = data.getDoubleExtra("lat", 40.177634)
                    val lon = data.getDoubleExtra("lon", 44.512534)

                    checkMapIsReadyThen {
                        mMap.moveCameraTo(
                            LatLng(lat, lon),
                            ZOOM_LEVEL,
                            TILT_LEVEL
                        )
                    }

                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    val status = Autocomplete.getStatusFromIntent(data)
                    Log.i(TAG, status.statusMessage)
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // The user canceled the operation.
                    Log.i(TAG, "RESULT_CANCELED")
                }
            } else if (requestCode == CheckForUpdate.UPDAET_REQUEST_CODE) {
                // A declined or failed update under the immediate flag shows a critical alert
                // whose button runs the update check again.
                if (resultCode != Activity.RESULT_OK) {
                    val forceToUpdate = settingsFromDB["ClientAPP_ForceToUpdateIsImmediate"]
                    if ((forceToUpdate as? Boolean) == true) {
                        val title = getString(R.string.Update_is_critical)
                        val msg =
                            getString(R.string.An_update_is_required_for_normal_operation_of_the_program)
                        Alert.alertTitleMsg(mContext, title, msg) {
                            checkForAppUpdate(settingsFromDB)
                        }
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, data)
        }


    }


    /**
     * Cancels with the ride-finished flag set and no reason prompt.
     */
    fun cancelTheRide() {
        cancel(false, true)
    }


    fun getCurrentClientLocationsAddresses(callback: (Boolean) -> Unit) {
        // The start and final points come from the client record; a final latitude of 0.001 means
        // there is no final point.
        val initLL =
            LatLng(Shared.currentClient.latitude_init, Shared.currentClient.longitude_init)
        val finalLL =
            LatLng(Shared.currentClient.latitude_final, Shared.currentClient.longitude_final)


        // Each reverse lookup runs only while its address is unset. The start address reports on
        // its own only when there is no final point (latitude 0.001); the final point is reported
        // once, through calledBack, by whichever of its lookup or the wait comes first.
        val calledBack = Ref.BooleanRef()
        if (address_i == null) {
            reverseGeoInit = ReverseGeo(initLL)
            reverseGeoInit!!.fetchAddressObj(mContext, CurrentClientAddressCallback(this, finalLL, callback))
        }

        // With no final point, only the start lookup runs, and it reports through
        // CurrentClientAddressCallback.
        if (finalLL.latitude != 0.001) {
            if (address_f == null) {
                reverseGeoFinal = ReverseGeo(finalLL)
                reverseGeoFinal!!.fetchAddressObj(mContext, CurrentClientFinalAddressCallback(this, calledBack, callback))
            }

            // true once both addresses exist, false when the wait times out
            Address.waitAndCheckAddressesExist(CurrentClientAddressOnceCallback(calledBack, callback))
        }
    }


    /**
     * Listens for driver accept/deny changes and for pushes; onDestroy removes both listeners.
     */
    private fun setDatabaseListeners() {
        Listeners.listenForDriverAcceptedOrDenied(mContext, DatabaseStatusHandler(this))
        Listeners.listenForPushes(mContext, PushHandler(this))
    }


    @SuppressLint("StringFormatInvalid")
    internal fun alertDriverInfo(driver: Driver) {
        alertAcceptOfferNextDialog?.dismiss()
        try {
            val cost = Shared.currentClient.cost
            val date = Shared.currentClient.date
            val driverPhone = driver.phone
            val driverInfo = "${driver.car_color} ${driver.car_mark} ${driver.car_model}" +
                    ", ${driver.car_number}" + "\n${driver.first_name} ${driver.last_name}, " +
                    driver.phone


            // Order matters: the arrived and started notices win, then a scheduled ride shows its
            // date and fare or the by-kilometer note, and otherwise a ride now shows the arrival
            // estimate.
            val msg: String =
                when {
                    driver_info_time.text == getString(R.string.notification__driver_is_in_the_place) ->
                        driver_info_time.text.toString()
                    driver_info_time.text == getString(R.string.notification__ride_has_been_started) ->
                        driver_info_time.text.toString()
                    !inNormalMode ->
                        if (inTaxiMode
                            && cost == 0
                        )
                            "${getString(R.string.Ride_starts_on_XXX, date)}\n${getString(R.string.Ride_fare_will_be_calculated_based_on_passed_kilometers)}"
                        else
                            "${getString(R.string.Ride_starts_on_XXX, date)}\n${
                                getString(
                                    R.string.Fare_is_YYY_dram,
                                    cost
                                )
                            }"
                    else -> {
                        val whenTheDriver =
                            whenTheDriverArrives(LatLng(driver.loc_latitude, driver.loc_longitude))
                        getString(R.string.Driver_arrives_in_XXX_mins, whenTheDriver)
                    }
                }


            val call = getString(R.string.CALL)
            val ok = getString(R.string.OK)
            Alert.alertTitleMsgTwoBtn(
                mContext, msg, driverInfo,
                call, R.drawable.ic_phone_green, ok, R.drawable.ic_drawable_check
            ) { alertResponse ->
                if (alertResponse) checkPermissionsAndCall(driverPhone)
            }

        } catch (e: Exception) {
            // Any exception while building the dialog shows code 471, and its button cancels with
            // closeApp true.
            val msg = getString(R.string.Something_went_wrong_code_XXX, 471)
            val btnMsg = getString(R.string.CLOSE_APP)

            Alert.alertTitleBtn(
                mContext,
                msg,
                btnMsg
            ) { cancel(false, false, null, true) }
        }
    }

    /**
     * Accepts any value; a value that is not a String, or has 6 characters or fewer such as
     * "12345", is ignored.
     */
    private fun checkPermissionsAndCall(driverPhone: Any?) {
        val phone = driverPhone as? String
        if (phone != null && phone.length > 6) {
            acceptedDriverPhone = phone
            // Before API 23 the permission is granted at install, so the call is placed directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // check permission granted or not
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermission(
                        this,
                        Manifest.permission.CALL_PHONE,
                        CALL_PHONE_CODE
                    )
                } else {
                    // The number was just stored in acceptedDriverPhone, so the non-null assertion
                    // holds.
                    makePhoneCall(acceptedDriverPhone!!)
                }
            } else {
                makePhoneCall(acceptedDriverPhone!!)
            }
        }
    }

    /**
     * ACTION_CALL dials without a confirmation screen; any failure, such as no dialler, is only
     * printed.
     */
    private fun makePhoneCall(phoneNumber: String) {
        try {
            val callIntent = Intent(Intent.ACTION_CALL)
            callIntent.data = Uri.parse("tel:$phoneNumber")
            startActivity(callIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Calculates, how much time it will take for taxi to come to client
     */
    private fun whenTheDriverArrives(
        latLng: LatLng
    ): String {
        val locationA = Location("A")
        val locationB = Location("B")
        locationA.latitude = latLng.latitude
        locationA.longitude = latLng.longitude

        locationB.latitude = Shared.currentClient.latitude_init
        locationB.longitude = Shared.currentClient.longitude_init


        // distanceTo returns meters, so dividing by 1000 gives kilometers before the 3 minutes per
        // kilometer factor.
        var distance = locationA.distanceTo(locationB) / 1000.0 * 3.0

        if (distance < 1.33) distance = 1.33

        return "${distance.toInt()} - ${(distance * 1.55).toInt()}"
    }


    /**
     * The fare text goes into a Ref so the callback reads the same value that checkFare accepted.
     */
    internal fun handleFareSubmitButton(
        dateToSave: String,
        et: EditText,
        onlyMeIsChecked: Boolean,
        dialog: AlertDialog,
        sendPushToDriverUid: String?,
        driverMadeAnOffer: Boolean
    ) {

        val fare = Ref.ObjectRef<String>()
        fare.element = et.text.toString()
        checkFare(fare.element, HandleFareSubmitButtonCallback(this, fare, dateToSave, onlyMeIsChecked,
            driverMadeAnOffer, sendPushToDriverUid, dialog))
    }

    /**
     * mainLoopSR starts right away and does not wait for makeVisible to finish.
     */
    internal fun nextDriverDiffCities() {
        val clientToUpdate = Shared.currentClient
        // The client is made visible to drivers again; a failure shows its message and OK cancels.
        clientToUpdate.makeVisible(mContext, NextDriverDiffCities(this))
        mainLoopSR()
    }


    /**
     * The date is passed through to the callback together with the fare text.
     */
    internal fun handleDateTimePickerSubmitBtn(
        et: EditText,
        date: String,
        dialog: AlertDialog
    ) {

        val fare = Ref.ObjectRef<String>()
        fare.element = et.text.toString()
        // checkFare calls back only for a valid fare, so toInt is only reached then. The dialog
        // stays open when the fare is invalid.
        checkFare(fare.element, DateTimePickerSubmitCallback(date, fare, dialog))


    }

    /**
     * With permission, the location component is activated on the loaded style and the current
     * user is fetched; without it, permission is requested and this method runs again from
     * onPermissionResult.
     */
    @SuppressLint("MissingPermission")
    fun enableLocationComponent(loadedMapStyle: Style) {
        // Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(this)) {

            // Tracking gestures are managed and the accuracy circle uses the green map color.
            val customLocationComponentOptions = LocationComponentOptions.builder(this)
                .trackingGesturesManagement(true)
                .accuracyColor(
                    ContextCompat.getColor(
                        this, R.color.mapboxGreen
                    )
                )
                .build()

            // Options for activating the component
            val locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(this, loadedMapStyle)
                    .locationComponentOptions(customLocationComponentOptions)
                    .build()

            val locationComponent = mMap.locationComponent
            // The component must be activated before it can be enabled or have its camera and
            // render modes set.
            locationComponent.activateLocationComponent(locationComponentActivationOptions)
            locationComponent.isLocationComponentEnabled = true
            locationComponent.cameraMode = myCameraMode
            locationComponent.renderMode = myRenderMode
            locationComponentIsActivated = true

            // Fetching the user waits until location is active, so later steps can rely on the
            // location component.
            fetchCurrentUser()

        } else {
            // The permission result comes back through onRequestPermissionsResult to
            // onPermissionResult.
            permissionsManager = PermissionsManager(this)
            permissionsManager.requestLocationPermissions(this)
        }
    }

    @SuppressLint("MissingPermission")
    internal fun disableLocationUpdates() {
        // Does nothing before activation, so it cannot touch an inactive component.
        if (locationComponentIsActivated) {
            mMap.locationComponent.isLocationComponentEnabled = false
        }
    }

    @SuppressLint("MissingPermission")
    internal fun enableLocationUpdates() {
        // Does nothing before activation, like disableLocationUpdates.
        if (locationComponentIsActivated) {
            mMap.locationComponent.isLocationComponentEnabled = true
        }
    }


    /**
     * A null bundle or a missing key leaves requestingLocationUpdates unchanged.
     */
    private fun updateValuesFromBundle(savedInstanceState: Bundle?) {
        savedInstanceState ?: return
        // Update the value of requestingLocationUpdates from the Bundle.
        if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
            requestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY)
        }
    }

    /**
     * Each location update records the driver's position; the first valid update creates the car
     * marker, and later ones animate it.
     */
    internal fun showDriverOnMap(driver_uid: String) {
        Listeners.listenForDriverLocationUpdate(mContext, driver_uid) { newDriverLocation: LatLng? ->
            if (newDriverLocation != null) {
                driverCurrentLocation = newDriverLocation
                // a latitude of 0.001 marks the end of the ride
                if (newDriverLocation.latitude != 0.001) {
                    if (animatingDriverMarker == null) {
                        animatingDriverMarker = placeCarMarker(newDriverLocation)
                    }
                    animatingDriverMarker?.animate(newDriverLocation)
                    // The arrival text is refreshed with a null date, so on a scheduled ride it
                    // keeps its old value.
                    updateDriverArrivingTime(null, driverCurrentLocation!!)
                } else {
                    driverFinished(this.getString(R.string.Driver_finished_the_ride), driver_uid)
                }
                // Any non-null update stops the search pulse, whether the ride is running or
                // finished.
                pulseAnimation.stop()
            }
        }
    }

    // Widens the time tolerance step by step until a driver matching the client's date is found
    internal fun mainLoopSR() {
        // Widens before the first scan, so the first call scans at 5 minutes; because
        // timeTolerance is kept between calls, each later call goes on from the width already
        // reached, and at 15 minutes nothing is scanned until clearScene resets it.
        timeTolerance += TIME_INTERVAL_DEFAULT_WIDE
        uidDriversSorted.clear()
        while (timeTolerance < TIME_INTERVAL_MAX_WIDE) {
            var idx = 0
            // idx advances only when nothing is removed; removeAt shifts the next driver into the
            // same index.
            while (idx < uidDrivers.size) {
                val uD = uidDrivers[idx]
                if (isClientDateIdenticalTo(uD.driver.date, timeTolerance)) {
                    // A driver within 5 minutes whose fare the client's cost meets gets an offer
                    // at once and ends the method, ahead of the lowest-fare choice below.
                    if (isClientPriceHigherThan(uD.driver.sch_fare) && isClientDateIdenticalTo(uD.driver.date,
                            TIME_INTERVAL_DEFAULT_WIDE)
                    ) {
                        val due = getString(R.string.Driver_starts_at_XXX_Ride_fare_will_be_YYY_dram,
                            uD.driver.date, Shared.currentClient.cost)
                        // A non-zero answer drops this driver and searches again; 0 checks for a
                        // free seat and accepts.
                        alertAcceptOfferNextDialog =
                                Alert.alertAcceptOfferNext(mContext, due, true) { i: Int ->
                                    if (i != 0) {
                                        uidDrivers.removeAt(idx)
                                        nextDriverDiffCities()
                                    } else {
                                        verifyDriverHasFreeSeatAndAcceptClient(uD)
                                    }
                                }
                        lastAlertedUidDriver = uD
                        uidDriversSorted.clear()
                        return
                    }
                    // Drivers inside the tolerance move from uidDrivers into uidDriversSorted, so
                    // the next scan does not see them again.
                    uidDriversSorted.add(uD)
                    uidDrivers.removeAt(idx)
                } else {
                    idx++
                }
            }
            if (uidDriversSorted.size != 0) {
                // Picks the lowest sch_fare; with a strict greater-than, equal fares keep the
                // earliest driver.
                var lowestFareUidDriver = uidDriversSorted.first()
                for (d in uidDriversSorted) {
                    if (lowestFareUidDriver.driver.sch_fare > d.driver.sch_fare) {
                        lowestFareUidDriver = d
                    }
                }
                alertAcceptOfferNextDialog = alertAcceptOfferNext(Shared.currentClient, lowestFareUidDriver)
                lastAlertedUidDriver = lowestFareUidDriver
                break
            }
            timeTolerance += TIME_INTERVAL_DEFAULT_WIDE
            // The dialog appears only if some driver was offered before and the width has reached
            // 15 minutes; the outer loop then ends as well.
            if (lastAlertedUidDriver != null && timeTolerance >= TIME_INTERVAL_MAX_WIDE) {
                Alert.alertMsgThreeBtn(
                    mContext,
                    getString(R.string.There_are_no_other_drivers),
                    getString(R.string.BACK),
                    getString(R.string.CANCEL),
                    getString(R.string.Wait)
                ) { i: Int ->
                    when (i) {
                        // BACK offers the last driver again, CANCEL cancels the ride, and Wait
                        // does nothing.
                        0 -> {
                            if (lastAlertedUidDriver != null) {
                                alertAcceptOfferNextDialog =
                                        alertAcceptOfferNext(Shared.currentClient, lastAlertedUidDriver!!)
                            }
                        }
                        1 -> cancel()
                    }
                }
            }
        }
    }

    /**
     * Builds a UidDriver from the pushed driver, using its id as uid, and shows the accept/deny
     * dialog.
     */
    internal fun handleAcceptRequestPush(driverToAccept: Driver) { // coming from push msg
        val uD = UidDriver()
        uD.driver = driverToAccept
        uD.uid = driverToAccept.id
        alertAcceptOfferNextDialog = alertAcceptOfferDenyRequest(Shared.currentClient, uD)
    }

    /**
     * Takes drivers from the front of the queue and skips any without a free seat; once the queue
     * is empty in same-city scheduled same-way mode, it widens the time window and searches again.
     */
    private fun iterateOverDriversToAccept() {
        if (driversToAccept.size > 0) {
            val d = driversToAccept.removeAt(0)
            if (d.hasFreeSeat()) {
                val uD = UidDriver()
                uD.uid = d.id
                uD.driver = d
                lastAlertedUidDriver = uD
                alertAcceptOfferNextDialog = alertAcceptOfferNext(Shared.currentClient, uD)
            } else {
                iterateOverDriversToAccept()
            }
        } else
            if (!inTaxiMode && inSameCityMode() && !inNormalMode) {
                if (moveToNextTimeInterval()) {
                    searchForSameWaySameCitySCH(inSameModeDrivers)
                }
            }
    }

    /**
     * Adds 5 minutes and reports whether the window is still under 15; from the default 5 minutes,
     * 10 returns true and 15 returns false.
     */
    private fun moveToNextTimeInterval(): Boolean {
        withinTimeInterval += TIME_INTERVAL_STEP
        return withinTimeInterval < TIME_INTERVAL_MAX_WIDE
    }

    /**
     * Before adjust-location it works through the accept queue; after it, it searches the
     * remaining same-mode drivers or reports that none are left.
     */
    private fun nextDriverSameCity() {
        if (!adjustLocationBtnBeenTapped) {
            iterateOverDriversToAccept()
        } else {
            if (inSameModeDrivers.size > 0) {
                if (null != thickRouteDriver) activateAdjustLocationFor(thickRouteDriver!!)
                searchForSameWaySameCitySCH(inSameModeDrivers)
            } else {
                findViewById<Button>(R.id.btn_submit).visibility = View.INVISIBLE
                Alert.alertMsgThreeBtn(mContext,
                    getString(R.string.There_are_no_other_drivers),
                    getString(R.string.BACK),
                    getString(R.string.CANCEL),
                    getString(R.string.Wait)) { i: Int ->
                    when (i) {
                        // BACK queues the thick-route driver again and offers it; CANCEL cancels
                        // the ride, and Wait does nothing.
                        0 -> { // driver check
                            if (thickRouteDriver != null) {
                                driversToAccept.add(thickRouteDriver!!)
                                iterateOverDriversToAccept()
                            }
                        }
                        1 -> cancel()
                    }
                }

            }
        }
    }

    /**
     * An empty fetch changes nothing; filtered drivers are appended to inSameModeDrivers, and the
     * search runs only outside taxi mode.
     */
    internal fun searchDrivers() {
        fetchOnlineDrivers { newDrivers ->
            if (newDrivers.size > 0) {
                val newDriversFiltered = filterDrivers(newDrivers)
                inSameModeDrivers.addAll(newDriversFiltered)
                if (!inTaxiMode) {
                    searchForSameWay(inSameModeDrivers)
                }
            }
        }
    }

    private fun fetchOnlineDrivers(callback: (ArrayList<Driver>) -> Unit) {
        Network.fetchOnlineDrivers(mContext, FetchOnlineDriversCallback(callback))
    }

    /**
     * Only a same-way, scheduled, same-city order keeps any drivers; every other mode returns an
     * empty list.
     */
    private fun filterDrivers(drivers: ArrayList<Driver>): ArrayList<Driver> {

        val newDriversFiltered = ArrayList<Driver>()
        val sameCity = inSameCityMode()

        return if (!inTaxiMode && !inNormalMode && sameCity) { // Same way mode
            // Filter same way drivers within client's city
            drivers.filterDriversInSameWayMode().filterDriversInSRMode().filterDriversInClientCity()
        } else {
            newDriversFiltered
        }
    }

    /**
     * Searches only when both addresses are equal; other cases do nothing.
     */
    private fun searchForSameWay(drivers: ArrayList<Driver>) {
        if (inSameCityMode()) {
            searchForSameWaySameCity(drivers)
        }
    }

    private fun searchForSameWaySameCity(drivers: ArrayList<Driver>) {
        searchForSameWaySameCitySCH(drivers)
    }

    //region MODE SCH: SCH logic, ROUTE logic
    /**
     * Searches for drivers whose routes run near the client's route in the same direction
     * and offers them sorted by cost. If none do, proposes adjusting the location to the closest driver.
     */
    internal fun searchForSameWaySameCityNormal(drivers: ArrayList<Driver>) {
        // remove all drivers that were waiting for confirmation
        driversToAccept.clear()

        // search for drivers whose routes run near the client's route in the same direction
        val thickness = (settingsFromDB["ClientAPP_ThickRouteThickness"] as? Double) ?: 500.0
        // The thickness must be stored as a Double, or 500.0 is used; the pair's first list holds
        // drivers near the client's path in the same direction, and the second holds the rest of
        // the checked drivers.
        val trajectoryFilterResult: Pair<ArrayList<Driver>, ArrayList<Driver>> = drivers.filterWhosePathsNearInSameDirectionAs(Shared.currentClient, thickness)

        if (trajectoryFilterResult.first.size > 0) {

            // Matching drivers are sorted by cost and moved into the accept queue, and removed
            // from both search lists so they are not offered twice.
            trajectoryFilterResult.first.sortByCost().apply {
                // add to accept list
                driversToAccept.addAll(this)
                // remove from search list
                inSameModeDrivers.removeDrivers(this)
                inSameTimeIntervalDrivers.removeDrivers(this)
            }

            iterateOverDriversToAccept()

        } else if (trajectoryFilterResult.second.size > 0) {

            // sort the filtered-out drivers by their mean distance to the client
            val closestDrivers = trajectoryFilterResult.second.sortByMeanDistanceTo(Shared.currentClient)

            if (closestDrivers.size > 0) {
                pulseAnimation.stop()

                if (!adjustLocationBtnBeenTapped) {

                    // Option 0 draws the closest driver's route and switches to adjust-location;
                    // option 1 only restarts the pulse.
                    alertAcceptOfferNextDialog = Alert.alertAdjustLocationWait(mContext, getString(R.string.Driver_is_found_however_is_far_Please_select_one_of_the_options_to_continue)) {
                        when (it) {
                            0 -> {
                                // draw driver's route as thick route
                                drawDriverThickRoute(closestDrivers.first())

                                // switch to Adjust Location UI
                                activateAdjustLocationFor(closestDrivers.first())
                            }
                            1 -> {
                                // start pulse animation again
                                pulseAnimation.start()
                            }
                        }
                    }

                } else {
                    // previously tapped AdjustLocation button
                    activateAdjustLocationFor(closestDrivers.first())
                    // draw driver's route as thick route
                    drawDriverThickRoute(closestDrivers.first())
                }


            } else {
                // drop the filtered-out drivers and proceed to the next ones
                inSameModeDrivers.removeAll(trajectoryFilterResult.second)
                // Drops the non-matching drivers and searches the rest again.
                searchForSameWaySameCitySCH(inSameModeDrivers)
            }
        } else {
            // drop the checked drivers and proceed to the next ones
            inSameModeDrivers.removeAll(drivers)
            // Stops once no same-mode drivers are left.
            if (inSameModeDrivers.size > 0) {
                searchForSameWaySameCitySCH(inSameModeDrivers)
            }
        }
    }

    /**
     * Keeps only drivers whose time intervals match within withinTimeInterval; when none match it
     * widens the window and repeats on the full inSameModeDrivers list, and when the window is
     * used up it shows the no-other-drivers dialog.
     */
    private fun searchForSameWaySameCitySCH(drivers: ArrayList<Driver>) {
        val timeIntervalDriverSearchResult: Pair<ArrayList<Driver>, ArrayList<Driver>> =
                drivers.filterInSameTimeIntervalsAs(Shared.currentClient, withinTimeInterval)

        inSameTimeIntervalDrivers = timeIntervalDriverSearchResult.first

        // filter drivers that have similar time intervals in routes with the client
        if (inSameTimeIntervalDrivers.size == 0) {
            // Each retry adds 5 minutes, so the recursion stops at the 15 minute limit.
            if (moveToNextTimeInterval()) {
                searchForSameWaySameCitySCH(inSameModeDrivers)
            } else {

                Alert.alertMsgThreeBtn(mContext, getString(R.string.There_are_no_other_drivers), getString(R.string.BACK), getString(R.string.CANCEL), getString(R.string.Wait)) {
                    when (it) {
                        0 -> {
                            if (lastAlertedUidDriver != null) {
                                alertAcceptOfferNextDialog = alertAcceptOfferNext(Shared.currentClient, lastAlertedUidDriver!!)
                            }
                        }
                        1 -> cancel()
                    }
                }
            }
        } else {
            // Matching drivers go on to the route-direction check.
            searchForSameWaySameCityNormal(inSameTimeIntervalDrivers)
        }
    }

    /**
     * Draws the given Driver's route as thick route on the map and moves the camera over it
     */
    private fun drawDriverThickRoute(driver: Driver) {
        // Stored first so nextButtonHandler and nextDriverSameCity can refer to this driver.
        thickRouteDriver = driver

        val thickness = (settingsFromDB["ClientAPP_ThickRouteThickness"] as? Double) ?: 500.0
        // Both the thin and the thick route are drawn from the driver's encoded path; drawing
        // assumes a loaded style.
        thickRoute = Route.getInstance(mContext, mMap.style!!)
                                    .generateThickRoute(driver.route, thickness)

        Route.getInstance(mContext, mMap.style!!).draw(driver.route)
        thickRoute?.let {
            Route.getInstance(mContext, mMap.style!!).drawThick(it)
        }

        checkMapIsReadyThen {
            try {
                // The first and last decoded points of the route serve as the region corners for
                // the camera.
                val latlngs = PolyUtil.decode(driver.route)
                val southwest = latlngs[0].convertToMapboxLatLng()
                val northeast = latlngs.get(latlngs.size - 1).convertToMapboxLatLng()
                mMap.moveCameraToRegion(southwest, northeast)
            } catch (e: Exception) {
                // a route that can't be decoded leaves the camera where it is
            }
        }
    }

    /**
     * The fare dialog opens only when the date is a String; any other value shows nothing.
     */
    private fun alertOfferNewFare(andSaveDate: Any?, driver: Driver, driverMadeAnOffer: Boolean) {
        if (andSaveDate is String) {
            Alert.alertOffer(mContext, getString(R.string.Please_specify_the_fare), andSaveDate, OfferNewFareHandler(this, driver, driverMadeAnOffer))
        }
    }

    /** Asks the client to offer a higher fare or to accept the driver's offer */
    internal fun alertOfferAgainNextAccept(client: Client, driver: Driver) {

        // Any open offer dialog is closed first, so only one offer is on screen.
        alertAcceptOfferNextDialog?.dismiss()

        val offerNewCost = getString(R.string.Please_offer_a_fare_more_than_XXX_dram, client.cost)
        val accept = getString(R.string.OR_Accept_driver_XXX_dram_offer, driver.sch_fare)

        val uidDriver = UidDriver()
        uidDriver.driver = driver
        // The uid is the client's assigned driver uid, not the id of the driver object.
        uidDriver.uid = client.driver

        // 1 asks for a new fare, 2 accepts after a seat check, and any other answer moves to the
        // next driver.
        Alert.alertOfferAgainNextAccept(mContext, offerNewCost, accept) {
            when (it) {
                1 -> {
                    alertOfferNewFare(client.date, driver, false)
                }

                2 -> {
                    verifyDriverHasFreeSeatAndAcceptClient(uidDriver)
                }

                else -> {
                    nextDriverDiffCities()
                }
            }
        }

    }

    /**
     * For example, a client cost of 1000 against a driver fare of 800 shows the client's 1000 and
     * marks the fare as auto-deducted, while 500 against 800 shows the driver asking 800.
     */
    private fun alertAcceptOfferNext(client: Client, uidDriver: UidDriver): AlertDialog? {
        alertAcceptOfferNextDialog?.dismiss()

        var driverDate = uidDriver.driver.date
        var driverFare = uidDriver.driver.sch_fare
        var msg = getString(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, driverDate, driverFare)
        var isAutoDeducted = false
        if (client.cost >= uidDriver.driver.sch_fare) {
            msg = getString(R.string.Driver_starts_at_XXX_Ride_fare_will_be_YYY_dram, driverDate, client.cost)
            isAutoDeducted = true
        }

        return io.gallafen.android.client.views.Alert.alertAcceptOfferNext(mContext, msg, isAutoDeducted) {
            when (it) {
                // 0 accepts after a seat check, 1 asks for a new fare and restarts the pulse, and
                // 2 moves to the next driver by city mode.
                0 -> {
                    verifyDriverHasFreeSeatAndAcceptClient(uidDriver)
                }

                1 -> {
                    alertOfferNewFare(driverDate, uidDriver.driver, false)
                    // start pulse animation again
                    pulseAnimation.start()
                }

                2 -> {
                    if (inSameCityMode()) {
                        nextDriverSameCity()
                    } else {
                        nextDriverDiffCities()
                    }
                }
            }
        }
    }

    /**
     * In taxi mode the client's fare always applies, by kilometer when cost is 0; otherwise the
     * higher fare is shown, and it is auto-deducted only when the client's cost covers the
     * driver's fare.
     */
    private fun alertAcceptOfferDenyRequest(client: Client, uidDriver: UidDriver): AlertDialog? {
        alertAcceptOfferNextDialog?.dismiss()

        val driverDate = uidDriver.driver.date
        val msg: String
        var isAutoDeducted = false

        if (inTaxiMode) {
            if (client.cost == 0) {
                msg = getString(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Ride_fare_will_be_calculated_based_on_passed_kilometers, driverDate)
                isAutoDeducted = true
            } else {
                msg = getString(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Fare_is_YYY_dram, driverDate, client.cost)
                isAutoDeducted = true
            }
        } else {
            if (client.cost >= uidDriver.driver.sch_fare) {
                msg = getString(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Fare_will_be_YYY_dram, driverDate, client.cost)
                isAutoDeducted = true
            } else {
                msg = getString(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Fare_will_be_YYY_dram, driverDate, uidDriver.driver.sch_fare)
            }
        }
        // Every answer first deletes the pending push for this client, then 0 accepts, 1 asks a
        // fare, and any other answer leaves the search running.
        return io.gallafen.android.client.views.Alert.alertAcceptOfferNext(mContext, msg, isAutoDeducted, getString(R.string.DENY)) {
            // delete the driver's pushed request
            Network.deleteDBNode(mContext, "/pushes/" + firebaseUser.uid, AcceptOfferDenyRequestDialogCallback)

            when (it) {
                0 -> {
                    verifyDriverHasFreeSeatAndAcceptClient(uidDriver)
                }

                1 -> {
                    // ask the fare
                    alertOfferNewFare(driverDate, uidDriver.driver, true)
                    // start pulse animation again
                    pulseAnimation.start()
                }

                else -> {
                    // just resume search like if only sent request but didn't receive the deny request
                }
            }
        }
    }
    //endregion

    // True when the driver's date lies within the tolerance of the client's date and is not in the past
    private fun isClientDateIdenticalTo(driverDate:String, withTolerance:Long):Boolean{
        // For example, a driver at 10:04 and a client at 10:00 on the same day give a 4 minute
        // delta, which passes a 5 minute tolerance if 10:04 is still ahead of now; a date that
        // fails to parse, such as an empty one, gives false.
        return try{
            val now = Calendar.getInstance().time
            val driverDateD = dateFormatter.parse(driverDate)
            val clientDate = dateFormatter.parse(Shared.currentClient.date)
            val delta = clientDate.time - driverDateD.time
            // A negative check means the driver's time has already passed, so such drivers never
            // match.
            val check = driverDateD.time - now.time

            if (delta.absoluteValue < withTolerance && check>=0) true
            else false
        }catch (e:Exception){ false }
    }

    // Goes on with accepting the driver only when the driver still has a free seat
    private fun verifyDriverHasFreeSeatAndAcceptClient(byUidDriver: UidDriver){
        // A free seat accepts the driver (Client.accept); no free seat offers the next driver.
        verifyDriverHasFreeSeat(byUidDriver.uid, AcceptClientCallback(this, byUidDriver))
    }

    private fun verifyDriverHasFreeSeat(driverUid:String, callback:(Boolean)->Unit){
        // A failed fetch shows its message and clears the scene; callback is not called then.
        Network.fetchSeatsNumber(mContext, driverUid, FreeSeatCallback(this, callback))
    }

    /**
     * Equal values count, so a cost of 500 against a fare of 500 returns true.
     */
    private fun isClientPriceHigherThan(driverPrice:Int):Boolean{
        return Shared.currentClient.cost >= driverPrice
    }

    private fun markerButtonHandler(){
        // The delete callback is empty, so the marker step does not wait for the node to be
        // removed.
        Network.deleteDBNode(mContext, "/pushes/${firebaseUser.uid}", MarkerButtonNoOp)
        // The marker step runs only with a fully loaded style.
        checkMapIsReadyThen(MarkerButtonHandler(this))
    }
    fun getAdjustLocationBtnBeenTapped(): Boolean{ return adjustLocationBtnBeenTapped }
    fun setAdjustLocationBtnBeenTapped(flag:Boolean){
        adjustLocationBtnBeenTapped = flag
    }

    /**
     * Switches the screen to adjust-location for the given driver: it clears markers and
     * addresses, shows the driver's date and fare, makes the client invisible and relabels submit
     * so the next tap goes to nextButtonHandler.
     */
    private fun activateAdjustLocationFor(driver:Driver){
        adjustLocationBtnBeenTapped = true
        val btn_marker = findViewById<Button>(R.id.btn_marker)
        btn_marker.visibility = Button.VISIBLE

        markerInit?.remove()
        markerInit = null
        markerFinal?.remove()
        markerFinal = null
        address_i = null
        address_f = null
        findViewById<TextView>(R.id.init_addr).text = ""
        findViewById<TextView>(R.id.final_addr).text = ""
        findViewById<View>(R.id.addresses).visibility = View.GONE

        val info_tv = findViewById<TextView>(R.id.info_tv)
        info_tv.visibility = TextView.VISIBLE
        findViewById<TextView>(R.id.info_tv).text = getString(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, driver.date, driver.sch_fare)
        Shared.currentClient.makeInvisible(mContext, AdjustLocationAlertHandler(this))
        // submitButtonHandler checks this label, so NEXT_DRIVER routes taps to nextButtonHandler.
        findViewById<Button>(R.id.btn_submit).text = getString(R.string.NEXT_DRIVER)
        findViewById<Button>(R.id.btn_submit).visibility = Button.VISIBLE
    }

    fun submitButtonHandler(){
        // The button's label picks the branch: SUBMIT places the order, and any other label, such
        // as NEXT_DRIVER, moves on to the next driver.
        if(findViewById<Button>(R.id.btn_submit).text == getString(R.string.SUBMIT)) {

            findViewById<Button>(R.id.btn_search_cancel).isSelected = true
            findViewById<Button>(R.id.btn_submit).visibility = Button.INVISIBLE
            findViewById<Button>(R.id.btn_marker).visibility = Button.INVISIBLE
            // The order is reset to an unaccepted taxi request with no driver before it is saved.
            Shared.currentClient.accepted = "false"
            Shared.currentClient.driver = ""
            Shared.currentClient.onlyme = "taxi"
            if(inNormalMode){
                // A ride now is saved with an empty date.
                Shared.currentClient.date = ""
            }
            // The order is placed once the client record is written; a failed save ends in a
            // close-app alert.
            Network.saveUserIntoDB(mContext,
                    Shared.currentClient,
                    SubmitButtonCallback(this))
            pulseAnimation.start()
        }else{
            nextButtonHandler()
        }
        // Tapping submit also cancels the pending tooltip dismissal and closes the submit hint.
        if (showTooltipSetRunnable != null) {
            showTooltipSetHandler?.removeCallbacks(showTooltipSetRunnable)
            onSubmitClickedTooltip?.dismiss()
        }
        if (showHowToUseDV != null) {
            findViewById<RelativeLayout>(R.id.activity_maps).removeView(showHowToUseDV)
        }
    }

    /**
     * Acts only while the thick-route driver is still in the list; at least two drivers with valid
     * routes means another remains, so this one is dropped and the search repeats, otherwise a
     * dialog lets the client cancel.
     */
    private fun nextButtonHandler(){
        if(thickRouteDriver!=null && inSameModeDrivers.contains(thickRouteDriver!!)){
            var customDriversCount = 0
            for(driver in inSameModeDrivers)
                if(driver.hasValidRoute()) customDriversCount++
            if(customDriversCount >= 2) {
                inSameModeDrivers.remove(thickRouteDriver!!)
                searchForSameWaySameCitySCH(inSameModeDrivers)
            }
            else{
                findViewById<Button>(R.id.btn_submit).visibility = Button.INVISIBLE
                Alert.alertMsgTwoBtn(mContext,
                        getString(R.string.There_are_no_other_drivers),
                        getString(R.string.CANCEL),
                        R.drawable.ic_drawable_clear,
                        getString(R.string.BACK),
                        R.drawable.ic_drawable_check, { b -> if (b) cancel() })
            }
        }
    }

    /**
     * Examples: "abc" alerts to use numbers; with free rides allowed outside taxi mode, 0 and 150
     * pass, 120 fails the multiple-of-50 rule and 50 fails the minimum; otherwise 0 also fails
     * with the above-99 message.
     */
    fun checkFare(fare: String, callback: (Boolean) -> Unit) {
        val feeInt = fare.toIntOrNull()
        // A missing or non-Boolean value counts as true.
        val allowFreeRide = (settingsFromDB["allowFreeRide"] as? Boolean) ?: true

        if (feeInt == null) {
            alertInvalidFare(getString(R.string.Please_use_numbers_when_specifying_the_fare))
        } else if (allowFreeRide && !inTaxiMode) {
            if (feeInt == 0) {    // free ride
                callback(true)
            } else if (feeInt >= 100) {
                if (feeInt % 50 == 0) callback(true)
                else alertInvalidFare(getString(R.string.Specified_fare_should_be_a_multiple_of_50))
            } else {
                alertInvalidFare(getString(R.string.Specified_fare_should_be_0_or_greater_than_XXX_dram, 99))
            }
        } else {
            if (feeInt >= 100) {
                if (feeInt % 50 == 0) callback(true)
                else alertInvalidFare(getString(R.string.Specified_fare_should_be_a_multiple_of_50))
            } else {
                var alertMsg = getString(R.string.Specified_fare_should_be_greater_than_XXX_dram, 99)
                if (allowFreeRide && !inTaxiMode)
                    alertMsg = getString(R.string.Specified_fare_should_be_0_or_greater_than_XXX_dram, 99)
                alertInvalidFare(alertMsg)
            }
        }
    }

    /**
     * Shows the progress indicator and hands the address results to StartCallback.
     */
    fun start() {
        findViewById<ProgressBar>(R.id.indicator).visibility = View.VISIBLE
        getCurrentClientLocationsAddresses(StartCallback(this))
    }

    /**
     * Unlike start(), this saves the client once the addresses are shown and stored, then goes on
     * with the same-city search.
     */
    fun continueToAcceptDriver(){
        findViewById<ProgressBar>(R.id.indicator).visibility = View.VISIBLE
        getCurrentClientLocationsAddresses(ContinueToAcceptDriverCallback(this))
    }

    /**
     * Each address is shown on its own, so a start address alone still opens the address panel and
     * hides info_tv.
     */
    fun showAddressesOnScreen(){
        if(address_i!=null){
            findViewById<TextView>(R.id.init_addr).text = createAddressString(address_i!!)
            findViewById<View>(R.id.addresses).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_tv).visibility = View.GONE
            setAddressesOnClickListener()
        }
        if(address_f!=null){
            findViewById<TextView>(R.id.final_addr).text = createAddressString(address_f!!)
            findViewById<View>(R.id.addresses).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_tv).visibility = View.GONE
            setAddressesOnClickListener()
        }
    }

    /**
     * A missing address is stored as an empty string.
     */
    fun setCurrentUserAddresses(){
        if(address_i!=null) Shared.currentClient.address_i = createAddressStringForDB(address_i!!) else Shared.currentClient.address_i = ""
        if(address_f!=null) Shared.currentClient.address_f = createAddressStringForDB(address_f!!) else Shared.currentClient.address_f = ""
    }

    /**
     * Joins the known parts with ", "; for example house H, road R and a town T with state S give
     * "H, R, T, S", and a town or village is used only together with a state.
     */
    private fun createAddressString(fromAddress:Address?):String{

        var addressString = ""

        val house_number = fromAddress?.house_number
        val road = fromAddress?.road
        val city = fromAddress?.city
        val town = fromAddress?.town
        val village = fromAddress?.village
        val state = fromAddress?.state

        if(house_number!=null) addressString += "$house_number, "
        if(road!=null) addressString += "$road, "
        if(city!=null) addressString += "$city, "
        if(town!=null && state!=null) addressString += "$town, $state, "
        if(village!=null && state!=null) addressString += "$village, $state, "

        // drop the trailing ", "
        if(addressString.length>=2) addressString = addressString.substring(0, addressString.length - 2)

        return addressString
    }

  /**
   * Builds key:value pairs separated by '@' and drops the trailing '@'; for example road R and
   * city C give "road:R@city:C", and state is written again for both town and village.
   */
  private fun createAddressStringForDB(fromAddress: Address?): String {
    var addrStr = ""
    val house_number = fromAddress?.house_number
    val road = fromAddress?.road
    val city = fromAddress?.city
    val town = fromAddress?.town
    val village = fromAddress?.village
    val state = fromAddress?.state
    if (house_number != null) {
      addrStr += "house_number:$house_number@"
    }
    if (road != null) {
      addrStr += "road:$road@"
    }
    if (city != null) {
      addrStr += "city:$city@"
    }
    if (town != null && state != null) {
      addrStr += "town:$town@state:$state@"
    }
    if (village != null && state != null) {
      addrStr += "village:$village@state:$state@"
    }
    if (addrStr.length >= 1) {
      addrStr = addrStr.substring(0, addrStr.length - 1)
    }
    return addrStr
  }

  /**
   * Turns location updates back on and sets one listener per address view; a later call replaces
   * the earlier listeners.
   */
  private fun setAddressesOnClickListener() {
    // Starts requesting the user's location
    enableLocationUpdates()

    findViewById<TextView?>(R.id.init_addr)?.setOnClickListener(
      AddressesInitClickListener(this))

    findViewById<TextView?>(R.id.final_addr)?.setOnClickListener(
      AddressesFinalClickListener(this))
  }

  fun handleScheduledRideButtonToggle() {
    if (inTaxiMode) {
      Alert.alertDateTimePickerKmOROffer(mContext, ScheduledRideToggleHandler(this))
    } else {
      Alert.alertDateTimePicker(mContext, ScheduledRideDateTimeHandler(this))
    }
  }

  /**
   * Not cancelable, so only the dialog's own button closes it, and the fare dialog underneath
   * stays open.
   */
  fun alertInvalidFare(msg: String) {
    val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
    val layout = layoutInflater.inflate(R.layout.alert_invalid_fare, null)
    builder.setView(layout)
    builder.setCancelable(false)
    val title = layout.findViewById<TextView>(R.id.alert_error_msg_tv)
    title.text = msg
    val dialog = builder.create()
    dialog.show()
    layout.findViewById<Button>(R.id.alert_invalid_fare_btn).setOnClickListener(InvalidFareDismissListener(dialog))
  }

  /**
   * The fetched user is handled by FetchCurrentUserCallback.
   */
  private fun fetchCurrentUser() {
    Network.fetchCurrentUser(mContext, FetchCurrentUserCallback(this))
  }

  /**
   * Same-city mode needs both addresses, compared with Address.equal; if either is missing the
   * answer is false.
   */
  fun inSameCityMode(): Boolean {
    if (address_i != null && address_f != null) return address_i!!.equal(address_f!!)
    else return false
  }

  /**
   * TAXI sets inTaxiMode to true and SAME_WAY sets it to false, then the callback runs.
   */
  fun alertSelectMode(msg: String, callback: () -> Unit) {
    val msgTrue = getString(R.string.TAXI)
    val msgFalse = getString(R.string.SAME_WAY)
    Alert.alertMsgTwoBtn(mContext, msg, msgTrue, R.drawable.ic_local_taxi_green, msgFalse, R.drawable.ic_timeline_green, { x ->
      inTaxiMode = x
      callback()
    })
  }

  /**
   * NOW sets inNormalMode to true and SCHEDULE sets it to false, then the callback runs.
   */
  fun alertSelectWhen(msg: String, callback: () -> Unit) {
    val msgTrue = getString(R.string.NOW)
    val msgFalse = getString(R.string.SCHEDULE)
    Alert.alertMsgTwoBtn(mContext, msg, msgTrue, R.drawable.ic_run, msgFalse, R.drawable.ic_timer_green, { x ->
      inNormalMode = x
      callback()
    })
  }

  //  Restores the screen according to the client's 'accepted' status in the database:
  //  "false", "true", "canceled" or "denied". Any other value is a critical issue and
  //  the user is asked to cancel the ride.
  fun startUp() {
    progressBarDialog.hide()
    val accepted = Shared.currentClient.accepted
    // The database listeners are set on every startup, whatever the status.
    setDatabaseListeners()
    when (accepted) {
      "false" -> {
        restoreScene()
        // An order of this kind restarts the address lookup and search; any other order just
        // restores the pulse and the stored addresses.
        if (Shared.currentClient.inSRMode()) {
          start()
        } else {
          pulseAnimation.start()
          address_i = Shared.currentClient.address_i.createAddressObj()
          address_f = Shared.currentClient.address_f.createAddressObj()
          showAddressesOnScreen()
        }
      }

      "true" -> {
        val driverUid = Shared.currentClient.driver
        // An accepted status without a driver uid restores nothing.
        if (driverUid != "") {
          address_i = Shared.currentClient.address_i.createAddressObj()
          address_f = Shared.currentClient.address_f.createAddressObj()
          Network.fetchDriver(mContext, driverUid, StartUpDriverCallback(this, driverUid))
          restoreScene()
        }
      }

      "canceled" -> {
        findViewById<Button>(R.id.btn_marker).visibility = View.VISIBLE
        // check if the driver canceled the current ride. Access the device storage.
        val driverUid = SHARED_PREFERENCES.getFromDeviceStorage(this, Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE)
        // A stored driver uid means the driver ended the ride; an empty one leads to the mode
        // selection for a new order.
        if (driverUid != "") {
          Shared.currentClient.driver = driverUid
          driverFinished(getString(R.string.Driver_canceled_the_ride), driverUid)
        } else {
          alertSelectMode(getString(R.string.Select_an_option_to_start), StartUpScheduleAction(this))
        }
      }

      "denied" -> {
        // A denied order returns to unaccepted with no driver and starts over.
        restoreScene()
        Shared.currentClient.driver = ""
        Shared.currentClient.accepted = "false"
        start()
      }

      else -> {
        Alert.alertTitleBtn(mContext, getString(R.string.Critical_issue_You_must_cancel_the_ride_and_try_again_code_XXX, 169), getString(R.string.OK)) { cancel() }
      }
    }
  }

  private fun observeDriver() {
    val aUth = FirebaseAuth.getInstance()
    val currentDriverUid = aUth.uid
  }

  /**
   * Rebuilds the search state from the client record: the ride mode, the selected search button,
   * the addresses and the markers.
   */
  private fun restoreScene() {
    inNormalMode = !Shared.currentClient.inSRMode()
    val btnSearchCancel = findViewById<Button>(R.id.btn_search_cancel)
    btnSearchCancel.setSelected(true)
    showAddressesOnScreen()
    placeUserMarkers()
  }

  /**
   * Markers are placed only when the style is fully loaded; otherwise this call does nothing.
   */
  private fun placeUserMarkers() {
    checkMapIsReadyThen({
      val btnInitLatLng = LatLng(Shared.currentClient.latitude_init, Shared.currentClient.longitude_init)
      val btnFinalLatLng = LatLng(Shared.currentClient.latitude_final, Shared.currentClient.longitude_final)
      markerInit = placeInitMarker(btnInitLatLng)
      markerFinal = placeFinalMarker(btnFinalLatLng)
    })
  }

  /**
   * Resets the screen and ride state: markers, the driver marker, addresses, panels, buttons,
   * tooltips and search data, with inNormalMode set to true and timeTolerance to 0.
   */
  fun clearScene() {
    alertAcceptOfferNextDialog = null
    findViewById<Button>(R.id.btn_marker).visibility = View.VISIBLE
    findViewById<ProgressBar>(R.id.indicator).visibility = View.GONE
    if (markerInit != null) {
      markerInit!!.remove()
      markerInit = null
    }
    if (markerFinal != null) {
      markerFinal!!.remove()
      markerFinal = null
    }
    if (animatingDriverMarker != null) {
      animatingDriverMarker!!.marker?.remove()
      animatingDriverMarker = null
    }
    findViewById<Button>(R.id.btn_search_cancel).setSelected(false)
    inNormalMode = true
    pulseAnimation.stop()
    address_i = null
    address_f = null
    findViewById<TextView>(R.id.init_addr).text = ""
    findViewById<TextView>(R.id.final_addr).text = ""
    timeTolerance = 0L
    dismissPhoneAndDriverLocationBtns()
    findViewById<View>(R.id.addresses).visibility = View.GONE
    findViewById<TextView>(R.id.info_tv).visibility = View.GONE
    findViewById<Button>(R.id.btn_submit).visibility = View.INVISIBLE
    findViewById<Button>(R.id.btn_submit).text = getString(R.string.SUBMIT)
    driverCurrentLocation = null
    clearSearchingData()
    acceptedDriverPhone = null
    findViewById<TextView>(R.id.driver_info_time).text = ""
    clearTooltipData()
  }

    /**
     * Uses mMap.style!!, so it needs a loaded style; it resets withinTimeInterval to 5 minutes,
     * not to 0.
     */
    private fun clearSearchingData()
    {
        inSameModeDrivers.clear()
        inSameTimeIntervalDrivers.clear()
        driversToAccept.clear()
        Route.getInstance(mContext, mMap.style!!).remove()
        Route.getInstance(mContext, mMap.style!!).removeThick()
        thickRoute = null
        thickRouteDriver = null
        withinTimeInterval = TIME_INTERVAL_DEFAULT_WIDE
        adjustLocationBtnBeenTapped = false
        lastAlertedUidDriver = null
        uidDriversSorted.clear()
        // Also empties the shared uidDrivers list used by mainLoopSR.
        uidDrivers.clear()
    }

    /**
     * Left empty, so the back key never leaves this screen.
     */
    override fun onBackPressed() {  //Do disable back button pressing
    }

    /**
     * For an accepted ride with a driver, it gives back the seat and the fare, stops lookups and
     * the driver listener, clears the screen, deletes pending pushes and saves the canceled
     * status.
     */
    fun cancel(invokeWhyYouCancelAlert: Boolean = false, alertRideFinishedSuccessfully: Boolean = false,
                        acceptedUidDriver: UidDriver? = null, closeApp: Boolean = false) {
        if(Shared.currentClient.accepted == "true" && Shared.currentClient.driver != ""){   //Puede ser TRUE, FALSE O CANCEL
            val seatsOcupied = Ref.IntRef()
            seatsOcupied.element = 1
            // A same-way ride that is not only-me updates the driver's seats by -1 at once; other
            // rides fetch the seat count first.
            if(!inTaxiMode && !Shared.currentClient.inOnlymeMode())
                Driver.updateSeats(mContext, Shared.currentClient.driver, -seatsOcupied.element,
                    CancelCloseAppHandler(this, invokeWhyYouCancelAlert, alertRideFinishedSuccessfully))
            else {
                Network.fetchSeatsNumber(mContext!!, Shared.currentClient.driver,
                    CancelWithSeatsHandler(this, seatsOcupied, invokeWhyYouCancelAlert, alertRideFinishedSuccessfully))
            }
            // Reduces the driver's ride fare by this client's cost.
            Driver.updateRideFare(Shared.currentClient.driver, -1 * Shared.currentClient.cost)
        }

        if(reverseGeoInit != null)
            reverseGeoInit!!.cancel()
        if(reverseGeoFinal != null)
            reverseGeoFinal!!.cancel()
        reverseGeoFinal = null
        reverseGeoInit = null
        Listeners.removeListenerForDriverLocationUpdate()

        // Clearing happens before the push delete and the status save, so the screen resets
        // without waiting for the network.
        clearScene()

        Network.deleteDBNode(mContext, "/pushes/"+firebaseUser.uid, CancelEmptyCallback)
        cancelConfirm(alertRideFinishedSuccessfully, closeApp)
    }

    fun cancelConfirm(alertRideFinishedSuccessfully: Boolean, closeApp: Boolean){
        // The progress dialog stays up until the client record is saved. The app closes only in
        // that save callback (CancelConfirmHandler), never before.
        progressBarDialog.show()
        findViewById<Button>(R.id.btn_marker).visibility = View.INVISIBLE
        Shared.currentClient.accepted = "canceled"

        // An empty stored driver uid sends a later startUp with canceled status to the mode
        // selection instead of driverFinished.
        SHARED_PREFERENCES.saveIntoDeviceStorage(this, hashMapOf(Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE to ""))

        Network.saveUserIntoDB(mContext!!, Shared.currentClient,
            CancelConfirmHandler(this, closeApp, alertRideFinishedSuccessfully))
    }


    override fun onStart() {
        super.onStart()
        mMapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        // Returns early until the settings have arrived; the update check runs only when forcing
        // is on.
        val forceToUpdateIsImmediate = settingsFromDB["ClientAPP_ForceToUpdateIsImmediate"] as? Boolean ?: return
        val forceToUpdateToLatestVersion = settingsFromDB["ClientAPP_ForceToUpdateToLatestVersion"] as? Boolean ?: return
        if (forceToUpdateToLatestVersion)
            CheckForUpdate.checkIfUpdateNotStalled(mContext, forceToUpdateIsImmediate)
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mMapView.onStop()

        // The player is released on stop.
        player?.release()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        if(mSymbolManagerShared != null)
            mSymbolManagerShared?.onDestroy()
        // A screen finished in onCreate for want of a user has no map view.
        if (::mMapView.isInitialized) mMapView.onDestroy()
        Listeners.removeListnerForDriverAccptedORDenied()
        Listeners.removeListenerForPushes()
    }

    /**
     * The map state is saved only when a bundle is given.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if(outState !=null)
            mMapView.onSaveInstanceState(outState)
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>?) {
    }

    override fun onMoveBegin(detector: MoveGestureDetector) {
    }

    override fun onMove(detector: MoveGestureDetector)
    {
    }

    private fun driverFinished(msg: String, driverUid: String){
        // Show dialog
        Listeners.removeListenerForDriverLocationUpdate()
        // The scene is cleared, the rating sent and a new ride offered only after the user answers
        // the dialog. The stored driver uid below is cleared at once.
        Alert.alertDriverFinished(mContext!!, msg, DriverFinishedCallback(this, driverUid))
        // Clears the stored driver uid at once, before the user answers the dialog.
        val map = HashMap<String, String>()
        map.put(Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE, "")
        SHARED_PREFERENCES.saveIntoDeviceStorage(this, map)
    }

    private fun ratingWorsen(){
    }

    fun recalculateDriverRating(score:Int, ofDriverUid: String){
        // The rating lives at /drivers/<uid>/rating.
        val ref: DatabaseReference = FirebaseDatabase.getInstance().getReference("/drivers/"+ofDriverUid+"/rating")
        // The rating is stored as "<mean> <count>"; the Firebase client may run the transaction
        // more than once if the node changes at the same time.
        ref.runTransaction(RecalculateDriverRating(score))
    }
}
