package io.gallafen.android.client.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import io.gallafen.android.client.R
import io.gallafen.android.client.extensions.filterDriversInClientCity
import io.gallafen.android.client.extensions.filterDriversInSRMode
import io.gallafen.android.client.extensions.filterDriversInSameWayMode
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.UidDriver
import io.gallafen.android.client.network.Listeners
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.SettingsFromDBHelper
import io.gallafen.android.client.views.Alert
import io.gallafen.android.client.views.DynamicView

class MapsActivity : AppCompatActivity(),
    PermissionsListener,
    OnMapReadyCallback,
    SettingsFromDBHelper.OnSettingsFetchedListener,
    MapboxMap.OnMoveListener, DynamicView.OnOkClickListener {

    lateinit var mContext: Context
    lateinit var mMap: MapboxMap
    var requestingLocationUpdates = false

    private var locationComponentIsActivated = false
    private var adjustLocationBtnBeenTapped = false

    var inSameTimeIntervalDrivers = ArrayList<Driver>()
    private var uidDriversSorted = ArrayList<UidDriver>()

    private var driversToAccept = ArrayList<Driver>()
    var lastAlertedUidDriver: UidDriver? = null

    var thickRoute: Polygon? = null
    var thickRouteDriver: Driver? = null
    var alertAcceptOfferNextDialog: AlertDialog? = null

    /**
     * 300,000 ms; used both as the tolerance step and as the window for an immediate offer.
     */
    val TIME_INTERVAL_DEFAULT_WIDE = 60L * 1000L * 5L // 5 min
    /**
     * 900,000 ms (15 minutes), which is three default steps.
     */
    val TIME_INTERVAL_MAX_WIDE = 900L * 1000L
    var timeTolerance = 0L
    var withinTimeInterval: Long = 0
    val TIME_INTERVAL_STEP: Long = 60 * 1000 * 5 // 5 min

    var driverCurrentLocation: LatLng? = null

    var inTaxiMode = false
    var inNormalMode = false

    var inSameModeDrivers = ArrayList<Driver>()

    @SuppressLint("MissingPermission")
    internal fun disableLocationUpdates() {
        // Ignored until the location component has been activated.
        if (locationComponentIsActivated) {
            mMap.locationComponent.isLocationComponentEnabled = false
        }
    }

    @SuppressLint("MissingPermission")
    internal fun enableLocationUpdates() {
        if (locationComponentIsActivated) {
            mMap.locationComponent.isLocationComponentEnabled = true
        }
    }


    private fun updateValuesFromBundle(savedInstanceState: Bundle?) {
        // A missing key keeps the current value instead of resetting it to false.
        savedInstanceState ?: return
        // Update the value of requestingLocationUpdates from the Bundle.
        if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
            requestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY)
        }
    }

    internal fun showDriverOnMap(driver_uid: String) {
        Listeners.listenForDriverLocationUpdate(mContext, driver_uid) { newDriverLocation: LatLng? ->
            if (newDriverLocation != null) {
                driverCurrentLocation = newDriverLocation
                // a latitude of 0.001 marks the end of the ride
                if (newDriverLocation.latitude != 0.001) {
                    // The car marker is created on the first real location and only animated
                    // afterwards.
                    if (animatingDriverMarker == null) {
                        animatingDriverMarker = placeCarMarker(newDriverLocation)
                    }
                    animatingDriverMarker?.animate(newDriverLocation)
                    // Non-null here because it was assigned from newDriverLocation just above.
                    updateDriverArrivingTime(null, driverCurrentLocation!!)
                } else {
                    driverFinished(this.getString(R.string.Driver_finished_the_ride), driver_uid)
                }
                // The pulse stops on any non-null update, including the end-of-ride marker.
                pulseAnimation.stop()
            }
        }
    }

    // Widens the time tolerance step by step until a driver matching the client's date is found
    internal fun mainLoopSR() {
        // Tolerance carries over between calls and is widened before the first scan. From 0 this
        // tests 5 and then 10 minutes; reaching 15 minutes (900,000 ms) ends the loop.
        timeTolerance += TIME_INTERVAL_DEFAULT_WIDE
        uidDriversSorted.clear()
        while (timeTolerance < TIME_INTERVAL_MAX_WIDE) {
            var idx = 0
            // idx only advances on a non-match, because removeAt shifts the next driver into the
            // same index.
            while (idx < uidDrivers.size) {
                val uD = uidDrivers[idx]
                if (isClientDateIdenticalTo(uD.driver.date, timeTolerance)) {
                    // A driver within the narrowest 5-minute window whose fare is below the
                    // client's price is offered at once, skipping the lowest-fare comparison.
                    if (isClientPriceHigherThan(uD.driver.sch_fare) && isClientDateIdenticalTo(uD.driver.date,
                            TIME_INTERVAL_DEFAULT_WIDE)
                    ) {
                        val due = getString(R.string.Driver_starts_at_XXX_Ride_fare_will_be_YYY_dram,
                            uD.driver.date, Shared.currentClient.cost)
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
                        // Drivers collected before the early offer are dropped. They were already
                        // removed from uidDrivers, so they are not reconsidered.
                        uidDriversSorted.clear()
                        return
                    }
                    uidDriversSorted.add(uD)
                    // A matched driver leaves uidDrivers, so a wider pass or a later call never
                    // sees it again.
                    uidDrivers.removeAt(idx)
                } else {
                    idx++
                }
            }
            if (uidDriversSorted.size != 0) {
                var lowestFareUidDriver = uidDriversSorted.first()
                for (d in uidDriversSorted) {
                    // The strict comparison keeps the earliest collected driver when fares tie.
                    if (lowestFareUidDriver.driver.sch_fare > d.driver.sch_fare) {
                        lowestFareUidDriver = d
                    }
                }
                alertAcceptOfferNextDialog = alertAcceptOfferNext(Shared.currentClient, lowestFareUidDriver)
                lastAlertedUidDriver = lowestFareUidDriver
                break
            }
            timeTolerance += TIME_INTERVAL_DEFAULT_WIDE
            // The three-button alert appears only once some driver has been offered. Choice 0
            // re-offers that driver, 1 cancels, and any other choice does nothing here.
            if (lastAlertedUidDriver != null && timeTolerance >= TIME_INTERVAL_MAX_WIDE) {
                Alert.alertMsgThreeBtn(
                    mContext,
                    getString(R.string.There_are_no_other_drivers),
                    getString(R.string.BACK),
                    getString(R.string.CANCEL),
                    getString(R.string.Wait)
                ) { i: Int ->
                    when (i) {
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

    internal fun handleAcceptRequestPush(driverToAccept: Driver) { // coming from push msg
        val uD = UidDriver()
        uD.driver = driverToAccept
        // The pushed driver's id serves as its uid, so it can be offered like a listed driver.
        uD.uid = driverToAccept.id
        alertAcceptOfferNextDialog = alertAcceptOfferDenyRequest(Shared.currentClient, uD)
    }

    private fun iterateOverDriversToAccept() {
        if (driversToAccept.size > 0) {
            // The queue is consumed from the head. Drivers without a free seat are dropped, and
            // the method recurses once per skipped driver.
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

    private fun moveToNextTimeInterval(): Boolean {
        // From 0 this returns true after the 5- and 10-minute steps and false from 15 minutes on.
        // Nothing here resets it.
        withinTimeInterval += TIME_INTERVAL_STEP
        return withinTimeInterval < TIME_INTERVAL_MAX_WIDE
    }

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

    internal fun searchDrivers() {
        fetchOnlineDrivers { newDrivers ->
            if (newDrivers.size > 0) {
                val newDriversFiltered = filterDrivers(newDrivers)
                // Filtered drivers are appended rather than replacing the list, so it grows across
                // calls.
                inSameModeDrivers.addAll(newDriversFiltered)
                if (true == !inTaxiMode) {
                    searchForSameWay(inSameModeDrivers)
                }
            }
        }
    }

    private fun fetchOnlineDrivers(callback: (ArrayList<Driver>) -> Unit) {
        Network.fetchOnlineDrivers(mContext) { drivers: ArrayList<Driver> ->
            callback(drivers)
        }
    }

    private fun filterDrivers(drivers: ArrayList<Driver>): ArrayList<Driver> {

        val newDriversFiltered = ArrayList<Driver>()
        val condition1 = inSameCityMode()

        // Outside same-way same-city mode an empty list is returned, so searchDrivers then adds
        // nothing. The filters run same-way, then SR, then city.
        return if (!inTaxiMode && !inNormalMode && condition1) { // Same way mode
            // Filter same way drivers within client's city
            filterDriversInClientCity(filterDriversInSRMode(filterDriversInSameWayMode(drivers)))
        } else {
            newDriversFiltered
        }
    }

    private fun searchForSameWay(drivers: ArrayList<Driver>) {
        if (inSameCityMode()) {
            searchForSameWaySameCity(drivers)
        }
    }

    private fun searchForSameWaySameCity(drivers: ArrayList<Driver>) {
        searchForSameWaySameCitySCH(drivers)
    }
}
