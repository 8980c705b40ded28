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

/**
 * This is the main map screen. It receives callbacks for permissions, map readiness, settings
 * fetched from the DB, map camera moves and the how-to-use OK button.
 */
class MapsActivity : AppCompatActivity(), PermissionsListener, OnMapReadyCallback,
    SettingsFromDBHelper.OnSettingsFetchedListener, MapboxMap.OnMoveListener, DynamicView.OnOkClickListener {

    //shared variables for sync use in other default static methods
    companion object {
        /**
         * This is the request code for the search screen result, and it must not clash with
         * LOCATION_REQUEST_CODE or CALL_PHONE_CODE.
         */
        const val SEARCH_ACTIVITY_ID = 34829
        private var markerInit: Marker? = null
        private var markerFinal: Marker? = null
        private var mMapShared: MapboxMap? = null
        private var TAG: String = "MapsActivity"
        private var address_i: Address? = null
        private var address_f: Address? = null
        private var mSymbolManagerShared: SymbolManager? = null
        private var mLineManagerShared: LineManager? = null
        private var animatingDriverMarker: AnimatingMarker? = null
        private var LOCATION_REQUEST_CODE = 101
        private var CALL_PHONE_CODE = 102
        private var REQUESTING_LOCATION_UPDATES_KEY = "REQUESTING_LOCATION_UPDATES"
        private var dateFormatter = SimpleDateFormat("dd.MM.yy HH:mm")
        private var uidDrivers = ArrayList<io.gallafen.android.client.models.UidDriver>()
        private lateinit var mLinearLayout : LinearLayout
        private var settingsFromDB = hashMapOf<String, Any>()
    }

    private lateinit var mMap: MapboxMap
    private lateinit var mMapView: MapView
    private lateinit var permissionsManager: PermissionsManager
    private lateinit var mContext: Context
    private lateinit var player: Player
    private lateinit var pulseAnimation: PulseAnimation
    private var thickRoute: Polygon? = null
    private var thickRouteDriver: Driver? = null
    private var reverseGeoInit: ReverseGeo? = null
    private var reverseGeoFinal: ReverseGeo? = null
    lateinit var progressBarDialog: ProgressBarDialog
    lateinit var firebaseUser: FirebaseUser
    private var acceptedDriverPhone: String? = null
    var alertAcceptOfferNextDialog: AlertDialog? = null

    // Tooltips
    private var onMarkerClickedTooltip: Tooltip? = null
    private var onMapMoveTooltip: Tooltip? = null
    private var onSubmitClickedTooltip: Tooltip? = null

    var showTooltipSetHandler: Handler? = null // Handler for delayed hiding of tooltip
    var showTooltipSetRunnable: Runnable? = null // to create crossCall method for tooltip hiding

    // Dynamic Views
    private var showHowToUseDV: DynamicView? = null

    /**
     * Point.fromLngLat takes longitude first, so 44.57 is the longitude and 40.20 the latitude.
     */
    val origin = Point.fromLngLat(44.570342, 40.206347)
    val destination = Point.fromLngLat(44.464953, 40.20876)
    private var MAKI_ICON_CAFE = "cafe-15"
    private var MAKI_ICON_HARBOR = "harbor-15"
    private var MAKI_ICON_AIRPORT = "airport-15"

    private var locationComponentIsActivated = false
    private val ZOOM_LEVEL = 17.0 //Mapbox ZOOM_LEVEL
    private val TILT_LEVEL = 20.0

    private var uidDriversSorted = ArrayList<UidDriver>()
    private var lastAlertedUidDriver : UidDriver? = null

    val myCameraMode = CameraMode.TRACKING_GPS_NORTH
    val myRenderMode = RenderMode.COMPASS

    private var adjustLocationBtnBeenTapped: Boolean = false

    private var showHowToUse = true

    // Requesting location updates of the user
    private var requestingLocationUpdates = true

    // Order rules fields
    private var inSameModeDrivers = ArrayList<Driver>()

    private var driversToAccept = ArrayList<Driver>()
    private var inSameTimeIntervalDrivers = ArrayList<Driver>()

    var driverCurrentLocation: LatLng? = null

    // Min and max time intervals of inSameTimeIntervalDrivers objects which are shown to user
    private val TIME_INTERVAL_DEFAULT_WIDE = 15*60*1000L // 15 min
    private val TIME_INTERVAL_MAX_WIDE = 24*60*60*1000L // 24 h
    private val TIME_INTERVAL_STEP = TIME_INTERVAL_DEFAULT_WIDE
    private var withinTimeInterval = TIME_INTERVAL_STEP
    private var timeTolerance = 0L

    private var inTaxiMode = true
    private var inNormalMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this

        SHARED_PREFERENCES.loadLocale(mContext, applicationContext)

        // Without a signed-in user the activity stops here, before setContentView, so no layout is
        // inflated and lateinit fields such as mMapView and progressBarDialog stay uninitialised.
        val auth_cancelled = FirebaseAuth.getInstance().currentUser  ?: return
        firebaseUser = auth_cancelled

        // Mapbox must be initialised with the access token before setContentView inflates the
        // layout that holds the MapView.
        Mapbox.getInstance(mContext, getString(R.string.mapbox_access_token))
        setContentView(R.layout.activity_maps)
        mMapView = findViewById(R.id.mapView)

        mMapView.onCreate(savedInstanceState)
        // onMapReady on this activity runs once the map is loaded, so mMap is only usable after
        // that callback.
        mMapView.getMapAsync(this)
        mMapView.onCreate(savedInstanceState)

        // Initialize the Places SDK with the API key
        Places.initialize(mContext, getString(R.string.google_places_key))

        createToolbar()
        setBtnListeners()
        createPlayer()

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
        showHowToUseDV = Alert.alertShowHowToUse(mContext, findViewById(R.id.activity_maps))
        showHowToUseDV?.setOnOkClickListener(this)
        onMapMoveTooltip = showTooltip(
            findViewById(R.id.btn_submit), Gravity.TOP,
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
        // The tooltip is shown immediately and closes when tapped. The caller keeps the returned
        // instance so it can dismiss it later.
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
        showTooltipSetRunnable = Runnable { onSubmitClickedTooltip?.dismiss() }
        // The submit tooltip dismisses itself after 8 seconds. clearTooltipData removes this
        // runnable so a stale dismiss cannot fire later.
        showTooltipSetHandler?.postDelayed(showTooltipSetRunnable, 8000L)
    }

    /*
     * Updates sharedPreference, according to which main info dialog won't be shown on next launch
     */
    private fun doNotShowHowToUseNextTime() {
        val prefs = getSharedPreferences("PREFS", MODE_PRIVATE)
        val editor = prefs.edit()
        // This only runs when showHowToUse is false, so it always stores false under
        // KEY_SHOW_INFO_1.
        editor.putBoolean(Globals.KEY_SHOW_INFO_1, showHowToUse)
        editor.apply()
    }

    override fun onOkClick() {
        if (showHowToUseDV != null) {
            // A ticked checkbox means "don't show again", so showHowToUse becomes false.
            showHowToUse = !showHowToUseDV!!.cbChecked
            if (!showHowToUse) {
                doNotShowHowToUseNextTime()
            }
            // Removing the overlay and clearing tooltips only happens when a how-to-use view
            // exists, so a repeated OK click does nothing.
            findViewById<RelativeLayout>(R.id.activity_maps).removeView(showHowToUseDV)
            clearTooltipData()
        }
    }

    private fun createPlayer() {
        player = Player(mContext)
        // Retrieve SharedPreferences for notification volume
        val sharedPreferences = getSharedPreferences("PREFS", MODE_PRIVATE)!!
        val notificationVolume = sharedPreferences.getInt("notification_volume", 100)
        // The stored volume is a percentage from 0 to 100, scaled to 0.0–1.0 for the player. For
        // example, 50 gives 0.5f, and a missing value defaults to 100, giving 1.0f.
        player.setVolume(notificationVolume / 100f)
    }

    /*
     * To clear tooltip and delayed with it data to prevent showing it while not needed
     */
    private fun clearTooltipData() {
        // This cancels the pending 8-second dismiss before closing both tooltips directly.
        showTooltipSetHandler?.removeCallbacks(showTooltipSetRunnable)
        onSubmitClickedTooltip?.dismiss()
        onMapMoveTooltip?.dismiss()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The call-permission request is handled here, and every other request code goes to
        // permissionsManager. The call is retried only if the permission was granted and a driver
        // phone is already stored.
        if (requestCode == CALL_PHONE_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                acceptedDriverPhone?.let { checkPermissionsAndCall(it) }
            }
        } else {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            enableLocationComponent(mMap.style!!)
        } else {
            Toast.makeText(this, R.string.user_location_permission_not_granted, Toast.LENGTH_LONG).show()
            // The screen cannot work without the user's location, so a denied location permission
            // closes the activity.
            finish()
        }
    }

    /**
     * This requests a single permission, and the result arrives in onRequestPermissionsResult with
     * the given requestCode.
     */
    private fun requestPermission(activity: AppCompatActivity, permissionType: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permissionType), requestCode)
    }


}
