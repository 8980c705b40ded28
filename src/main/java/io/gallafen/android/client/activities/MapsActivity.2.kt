package io.gallafen.android.client.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize
import com.mapbox.mapboxsdk.utils.ColorUtils
import com.tooltip.Tooltip
import io.gallafen.android.client.R
import io.gallafen.android.client.anim.AnimatingMarker
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.Marker
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.CheckForUpdate
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import io.gallafen.android.client.utils.SettingsFromDBHelper
import io.gallafen.android.client.views.Alert
import io.gallafen.android.client.views.DynamicView

class MapsActivity : AppCompatActivity(),
    PermissionsListener,
    OnMapReadyCallback,
    SettingsFromDBHelper.OnSettingsFetchedListener,
    MapboxMap.OnMoveListener,
    DynamicView.OnOkClickListener {

    lateinit var mMap: MapboxMap

    lateinit var mContext: Context

    var onMapMoveTooltip: Tooltip? = null
    var onMarkerClickedTooltip: Tooltip? = null
    var showHowToUse: Boolean = false

    var inTaxiMode = false
    var inNormalMode = false

    private var locationComponentIsActivated = false

    override fun onMapReady(mapboxMap: MapboxMap) {
        mMap = mapboxMap

        mMap.uiSettings.isCompassEnabled = false
        mMap.uiSettings.isRotateGesturesEnabled = false
        mMap.uiSettings.isLogoEnabled = false
        mMap.uiSettings.isAttributionEnabled = false

        // mMapShared and the location component are set up only after the style loads. Code that
        // reads style layers before that point would find none.
        mMap.setStyle("mapbox://styles/mapbox/streets-v11") {
            mMapShared = mMap
            setupMapText()
            SHARED_PREFERENCES.setMapboxLanguage(applicationContext, it, findViewById(R.id.mapView))
            enableLocationComponent(it)
        }

        mMap.addOnMoveListener(this)
    }

    private fun setupMapText() {
        try {
            val style = mMap.style

            // A null style throws here, and the catch below turns that, or any property failure,
            // into a toast. Only layers whose id contains "building" get the larger purple text.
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

    override fun onMoveEnd(detector: MoveGestureDetector) {
        // The start-location tooltip appears only when the how-to-use hints are on and both mode
        // flags are set. It is skipped while the search/cancel button is selected.
        if (showHowToUse && inTaxiMode && inNormalMode) {
            if (!findViewById<Button>(R.id.btn_search_cancel).isSelected) {
                onMapMoveTooltip?.dismiss()

                // The tooltip is created once. Later drags reuse the existing reference instead of
                // stacking new tooltips.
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

    private fun placeCarMarker(latLng: LatLng): AnimatingMarker {
        val idLayer = Globals.ID_IMAGE_LAYER_FOR_CAR_MARKER
        val idSource = Globals.ID_IMAGE_SOURCE_FOR_CAR_MARKER

        val marker = Marker(R.drawable.car_marker, idLayer, idSource, latLng, mContext)

        val animatingMarker = AnimatingMarker(marker)

        // Anchoring at "center" with a zero offset puts the middle of the car image on the
        // coordinate.
        animatingMarker.marker.setAnchorPoint("center", arrayOf(0.0f, 0.0f))

        return animatingMarker
    }

    /**
     * Returns null when the map style is missing or not fully loaded, because the block below then
     * never runs. The lambda runs synchronously, so l is already set when the method returns.
     */
    private fun placeLineOnMap(latLngs: java.util.ArrayList<LatLng>): Line? {
        var l: Line? = null

        checkMapIsReadyThen {
            // The line manager is shared and created on first use
            if (mLineManagerShared == null)
                mLineManagerShared = LineManager(mMapView, mMap, mMap.style!!)

            val lineOptions = LineOptions()
                .withLatLngs(latLngs)
                .withLineColor(ColorUtils.colorToRgbaString(Color.RED))
                .withLineWidth(3.0f)

            l = mLineManagerShared?.create(lineOptions)
        }

        return l
    }

    private fun createToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onSettingsFetchedListener(settings: HashMap<String, Any>) {
        // The settings are stored before the update check, so they are kept even if no update is
        // forced.
        settingsFromDB = settings

        checkForAppUpdate(settingsFromDB)
    }

    /**
     * Both settings must be present and Boolean. A missing or differently typed value skips the
     * update check entirely.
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
     * Runs stuffToDo only once the style exists and is fully loaded. A style that is still loading
     * shows a toast and drops the action; nothing retries it later.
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
     * The alert is shown when there is no last known location or the location component is not
     * activated. The location is still returned either way, so callers must handle null
     * themselves.
     */
    internal fun getCurrentLocation(): Location? {
        val currentLocation = mMap.locationComponent.lastKnownLocation

        if (currentLocation == null || !locationComponentIsActivated)
            Alert.alertTitleBtn(
                mContext,
                getString(R.string.Failed_to_get_your_location_Please_make_sure_the_GPS_is_turned_on_and_try_again),
                getString(R.string.OK),
                action = {}
            )

        return currentLocation
    }

    private fun setBtnListeners() {
        val btnCurrLoc = findViewById<FloatingActionButton>(R.id.btn_curr_loc)
        btnCurrLoc.setOnClickListener(CurrentLocationClickListener(this))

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
            checkPermissionsAndCall(phone = driver.phone)
        }

        val btnDriversLocation = findViewById<FloatingActionButton>(R.id.btn_driver_location)

        btnDriversLocation.setOnClickListener(DriverLocationClickListener(this))

        // This coordinate is passed on together with the driver's date to work out the arrival
        // time.
        val driverLatLng = LatLng(driver.loc_latitude, driver.loc_longitude)

        updateDriverArrivingTime(driver.date, driverLatLng)

        findViewById<TextView>(R.id.driver_info_fare).text =
            " " + Shared.getCurrentClient().cost + " " + getString(R.string.dram)

        // Taxi mode with a zero cost replaces the fare text. For example, instead of " 0 dram" the
        // field shows the per-kilometer label.
        if (inTaxiMode && Shared.getCurrentClient().cost == 0)
            findViewById<TextView>(R.id.driver_info_fare).text =
                " ${getString(R.string.by_kilometer)}"


        findViewById<TextView>(R.id.driver_info_car_number).text =
            " ${driver.car_number}"

        findViewById<TextView>(R.id.driver_info_car).text =
            " ${driver.car_color} ${driver.car_mark} ${driver.car_model}"
    }

}
