package io.gallafen.android.client.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import io.gallafen.android.client.R
import io.gallafen.android.client.extensions.moveCameraTo
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.network.Listeners
import io.gallafen.android.client.network.ReverseGeo
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.CheckForUpdate
import io.gallafen.android.client.utils.SettingsFromDBHelper
import io.gallafen.android.client.views.Alert
import io.gallafen.android.client.views.DynamicView
import kotlinx.android.synthetic.main.activity_maps.*

class MapsActivity : AppCompatActivity(),
    PermissionsListener,
    OnMapReadyCallback,
    SettingsFromDBHelper.OnSettingsFetchedListener,
    MapboxMap.OnMoveListener,
    DynamicView.OnOkClickListener {


    private var acceptedDriverPhone: String? = null
    var reverseGeoInit: ReverseGeo? = null
    var reverseGeoFinal: ReverseGeo? = null
    private var alertAcceptOfferNextDialog: AlertDialog? = null

    private var locationComponentIsActivated = false
    private val myCameraMode = CameraMode.TRACKING
    private val myRenderMode = RenderMode.NORMAL
    lateinit var mContext: Context
    private lateinit var permissionsManager: PermissionsManager
    val ZOOM_LEVEL = 18.0
    val TILT_LEVEL = 40.0

    private lateinit var mMap: MapboxMap

    var inTaxiMode = false
    var inNormalMode = false

    private fun updateDriverArrivingTime(
        driverDate: String?,
        driverLatLng: LatLng
    ) {
        // Once the label shows the driver has arrived or the ride has started, arrival updates no
        // longer overwrite it.
        if (driver_info_time.text != getString(R.string.notification__driver_is_in_the_place)) {
            if (driver_info_time.text != getString(R.string.notification__ride_has_been_started)) {
                // In normal mode the label shows an estimate from distance. Otherwise it shows the
                // order date, and a null date leaves the label unchanged.
                if (!inNormalMode) {
                    if (driverDate != null) {
                        driver_info_time.text = " $driverDate"
                    }
                } else {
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
        // The lock-screen flags are applied here, once the activity has a window attached.
        toBeShownOnLockScreen()
    }

    private fun toBeShownOnLockScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // From API 27 the activity methods replace the deprecated window flags for turning the
        // screen on and showing over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Results with null data are dropped entirely, including the super call.
        data?.also {
            if (requestCode == 34829) {
                if (resultCode == Activity.RESULT_OK) {
                    // These defaults are used only when the picker returns no coordinates.
                    val lat = data.getDoubleExtra("lat", 40.177634)
                    val lon = data.getDoubleExtra("lon", 44.512534)

                    // The camera move is deferred until mMap is ready, because the result can
                    // arrive before the map loads.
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
                if (resultCode != Activity.RESULT_OK) {
                    // The forced-update prompt appears only when the setting is exactly Boolean
                    // true. A missing or non-Boolean value skips it.
                    val forceToUpdate = settingsFromDB["ClientAPP_ForceToUpdateIsImmediate"]
                    if ((forceToUpdate as? Boolean) == true) {
                        val title = getString(R.string.Update_is_critical)
                        val msg =
                            getString(R.string.An_update_is_required_for_normal_operation_of_the_program)
                        Alert.alertTitleMsg(mContext, title, msg) {
                            // Dismissing the alert starts the update check again, so the user is
                            // asked again each time they decline.
                            checkForAppUpdate(settingsFromDB)
                        }
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, data)
        }


    }


    fun cancelTheRide() {
        cancel(false, true)
    }


    fun getCurrentClientLocationsAddresses(callback: (Boolean) -> Unit) {
        val initLL =
            LatLng(Shared.currentClient.latitude_init, Shared.currentClient.longitude_init)
        val finalLL =
            LatLng(Shared.currentClient.latitude_final, Shared.currentClient.longitude_final)


        // Each reverse lookup runs only while its address is unset. Every completed fetch calls
        // back with true.
        if (address_i == null) {
            reverseGeoInit = ReverseGeo(initLL)
            reverseGeoInit!!.fetchAddressObj(mContext) { initAddress, _ ->
                address_i = initAddress
                callback(true)
            }
        }

        // The final address is only fetched when its latitude differs from 0.001. Otherwise the
        // callback gets nothing for the final point.
        if (finalLL.latitude != 0.001) {
            // This stays false if address_f was already set, because no fetch is started in that
            // case.
            var finalAddressFetched = false
            if (address_f == null) {
                reverseGeoFinal = ReverseGeo(finalLL)
                reverseGeoFinal!!.fetchAddressObj(mContext) { finalAddress, _ ->
                    address_f = finalAddress
                    finalAddressFetched = true
                    callback(true)
                }
            }

            // This can call callback(false) after callback(true) has already fired for the initial
            // address. Callers must handle the callback running more than once.
            Address.waitAndCheckAddressesExist { listOfAddresses ->
                if (listOfAddresses[1] && !finalAddressFetched) {
                    callback(false)
                }
            }
        }
    }


    private fun setDatabaseListeners() {
        Listeners.listenForDriverAcceptedOrDenied(mContext, ::listenForDriverAcceptedOrDenied)
        Listeners.listenForPushes(mContext, ::listenForPushes)
    }


    @SuppressLint("StringFormatInvalid")
    internal fun alertDriverInfo(driver: Driver) {
        // Any previous offer dialog is closed first, so two offer dialogs are never stacked.
        alertAcceptOfferNextDialog?.dismiss()
        try {
            val cost = Shared.currentClient.cost
            val date = Shared.currentClient.date
            val driverPhone = driver.phone
            val driverInfo = "${driver.car_color} ${driver.car_mark} ${driver.car_model}" +
                    ", ${driver.car_number}" + "\n${driver.first_name} ${driver.last_name}, " +
                    driver.phone


            val msg: String =
                when {
                    // The arrival and ride-started statuses take priority over the fare and
                    // arrival-estimate text.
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


            val cancelTheDrive = getString(R.string.CALL)
            val call = getString(R.string.OK)
            Alert.alertTitleMsgTwoBtn(
                mContext, msg, driverInfo,
                cancelTheDrive, R.drawable.ic_phone_green, call, R.drawable.ic_drawable_check
            ) { alertResponse ->
                if (alertResponse) checkPermissionsAndCall(driverPhone)
            }

        } catch (e: Exception) {
            val msg = getString(R.string.Something_went_wrong_code_XXX, 471)
            val btnMsg = getString(R.string.CLOSE_APP)

            Alert.alertTitleBtn(
                mContext,
                msg,
                btnMsg
            ) { cancel(false, false, null, true) }
        }
    }

    private fun checkPermissionsAndCall(driverPhone: Any?) {
        // A number is only called if it is a String longer than 6 characters. Anything else is
        // ignored silently.
        val phone = driverPhone as? String
        if (phone != null && phone.length > 6) {
            // The number is stored before the permission request, so it remains available after
            // the request returns.
            acceptedDriverPhone = phone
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
                    makePhoneCall(acceptedDriverPhone!!)
                }
            } else {
                makePhoneCall(acceptedDriverPhone!!)
            }
        }
    }

    private fun makePhoneCall(phoneNumber: String) {
        // Exceptions from starting the call are only printed. A missing dialer or a revoked
        // permission does not crash the activity.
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


        // Straight-line distance in kilometres times 3 gives the lower bound in minutes, and the
        // upper bound is 1.55 times that. For example, 2000 m gives 6.0, so the result is "6 - 9".
        var distance = locationA.distanceTo(locationB) / 1000.0 * 3.0

        // The floor keeps the estimate from reading "0 - 0" when the driver is close. 1.33 gives
        // "1 - 2", since 1.33 * 1.55 = 2.06.
        if (distance < 1.33) distance = 1.33

        return "${distance.toInt()} - ${(distance * 1.55).toInt()}"
    }


    internal fun handleFareSubmitButton(
        dateToSave: String,
        et: EditText,
        onlyMeIsChecked: Boolean,
        dialog1: AlertDialog,
        sendPushToDriverUid: String?,
        driverMadeAnOffer: Boolean
    ) {

        val fare = et.text.toString()
        checkFare(fare, { isFareValid ->
            if (isFareValid) {

                updateFareInFirebase(
                    dateToSave,
                    fare,
                    RTDb_Schema.CLIENTS,
                    RTDb_Schema.DRIVERS,
                    sendPushToDriverUid,
                    driverMadeAnOffer,
                    onlyMeIsChecked,
                    { clientsUid1 ->
                        dialog1.dismiss()

                        // If the fare update returns no uid, the current user's uid is used.
                        val clientsUid = clientsUid1 ?: Helper.getUid()

                        Shared.currentClient = Client.new(mContext, uid = clientsUid)

                        Shared.currentClient.listenToLongitudeLatitude {
                            // The background service and main loop are stopped before the order UI
                            // is shown. This keeps them from updating the map while a driver is
                            // being sought.
                            stopService(
                                Intent(
                                    this,
                                    MapsActivityService::class.java
                                )
                            )

                            stopMainLoop()

                            view_horizontal_line_background.visibility = View.GONE
                            sliding_view_driver_info.visibility = View.VISIBLE
                            changeToDestinationCoordinate =
                                Shared.currentClient.coordinateINITstr.str2LatLng()


                            if (!Shared.currentClient.isTaxiAcceptedThisOrder) {
                                if (onlyMeIsChecked) {

                                    next_text_info.text =
                                        getString(R.string.Trying_to_find_closest_driver)

                                    topText.text =
                                        getString(R.string.Trying_to_find_closest_driver)
                                } else {
                                    next_text_info.text =
                                        getString(R.string.Trying_to_find_closest_driver)

                                    getCurrentClientLocationsAddresses { addressesExist ->
                                        if (addressesExist) {
                                            val initAddr =
                                                address_i?.locationName ?: ""
                                            val finalAddr =
                                                address_f?.locationName ?: ""
                                            topText.text =
                                                "${getString(R.string.from)} $initAddr\n" +
                                                        "${getString(R.string.to_small)} $finalAddr"
                                        } else {
                                            topText.text =
                                                getString(R.string.Trying_to_find_closest_driver)
                                        }
                                    }
                                }
                                view_horizontal_line_background.visibility =
                                    View.GONE //line must be invisible because the driver has not accepted yet
                                Driver4Maps.imgDrawableId = null
                                addMarker(Shared.initLocationMarker)
                                markerAnimatorIsStopped =
                                    false // if marker is made invisible in markerActionTimer then let it animate again

                                // This block runs only while no driver has accepted. Otherwise
                                // driverAcceptedOrDenied below handles the UI.
                                fetchAndMakeVisibleToPinpointDriver()
                            }

                            putStatusLine()
                            cancelTheOrderBySwipeToNext(onlyMeIsChecked)
                            // Database listeners are attached only after the client's coordinates
                            // arrive. Driver responses are therefore handled against the new
                            // client.
                            setDatabaseListeners()


                        }

                        // the order may already have been accepted by a driver
                        if (Shared.currentClient.isTaxiAcceptedThisOrder) {
                            driverAcceptedOrDenied()
                        }

                        // The main loop restarts right away and is stopped again once the
                        // coordinate listener fires.
                        mainLoopSR()

                    })
            }
        })
    }

    internal fun nextDriverDiffCities() {
        val clientToUpdate = Shared.currentClient
        // A new client record replaces Shared.currentClient. Listeners are then re-attached for
        // the new uid.
        clientToUpdate.makeVisible(mContext) { uid ->
            Shared.currentClient = Client.new(mContext, uid = uid)

            Shared.currentClient.listenToLongitudeLatitude {
                stopService(Intent(this, MapsActivityService::class.java))

                // The cancel button is re-enabled because a new search has begun.
                cancelButtonDrivingMode.isEnabled = true

                stopMainLoop()
                driver_info_taxi_time.text = ""
                topText.text = getString(R.string.Trying_to_find_closest_driver)
                next_text_info.text = getString(R.string.Trying_to_find_closest_driver)

                changeToDestinationCoordinate = Shared.currentClient.coordinateINITstr.str2LatLng()


                putStatusLine()
                cancelTheOrderBySwipeToNext(false)
                setDatabaseListeners()

            }
        }
        mainLoopSR()
    }


    internal fun handleDateTimePickerSubmitBtn(
        et: EditText,
        date: String,
        dialog1: AlertDialog
    ) {

        val fare = et.text.toString()
        checkFare(fare, { isFareValid ->
            if (isFareValid) {
                Shared.currentClient.date = date
                // toInt is only reached after checkFare reports the fare as valid. The dialog
                // stays open when the fare is invalid.
                Shared.currentClient.cost = fare.toInt()

                dialog1.dismiss()
            }
        })


    }

    @SuppressLint("MissingPermission")
    fun enableLocationComponent(loadedMapStyle: Style) {
        // Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(this)) {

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
            // The component must be activated before it is enabled or given camera and render
            // modes. Those setters fail on an inactive component.
            locationComponent.activateLocationComponent(locationComponentActivationOptions)
            locationComponent.isLocationComponentEnabled = true
            locationComponent.cameraMode = myCameraMode
            locationComponent.renderMode = myRenderMode
            locationComponentIsActivated = true

            // The current user is fetched only once location is available. Without permission, the
            // request below leads back here via the PermissionsListener callbacks.
            fetchCurrentUser()

        } else {
            // The manager is kept in a field so the permission result can be delivered to it.
            permissionsManager = PermissionsManager(this)
            permissionsManager.requestLocationPermissions(this)
        }
    }
}
