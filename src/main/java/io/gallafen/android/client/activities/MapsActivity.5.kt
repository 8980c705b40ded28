package io.gallafen.android.client.activities

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.google.maps.android.PolyUtil
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import io.gallafen.android.client.R
import io.gallafen.android.client.extensions.filterInSameTimeIntervalsAs
import io.gallafen.android.client.extensions.filterWhosePathsNearInSameDirectionAs
import io.gallafen.android.client.extensions.moveCameraToRegion
import io.gallafen.android.client.extensions.removeDrivers
import io.gallafen.android.client.extensions.sortByCost
import io.gallafen.android.client.extensions.sortByMeanDistanceTo
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.UidDriver
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.PulseAnimation
import io.gallafen.android.client.utils.Route
import io.gallafen.android.client.utils.SettingsFromDBHelper
import io.gallafen.android.client.views.Alert
import io.gallafen.android.client.views.DynamicView
import taxi.bridge.android.driver.extensions.convertToMapboxLatLng

class MapsActivity : AppCompatActivity(), PermissionsListener, OnMapReadyCallback, SettingsFromDBHelper.OnSettingsFetchedListener, MapboxMap.OnMoveListener, DynamicView.OnOkClickListener {

    internal lateinit var mContext: Context
    internal lateinit var mMap: MapboxMap
    private var thickRoute: Polygon? = null
    var alertAcceptOfferNextDialog: AlertDialog? = null
    var lastAlertedUidDriver: UidDriver? = null
    private lateinit var pulseAnimation: PulseAnimation
    private lateinit var inSameModeDrivers: ArrayList<Driver>
    private lateinit var inSameTimeIntervalDrivers: ArrayList<Driver>
    private lateinit var driversToAccept: ArrayList<Driver>
    /**
     * 1000 * 30 = 30 000. This is the window passed to filterInSameTimeIntervalsAs.
     */
    private var withinTimeInterval: Long = 1000 * 30
    private var adjustLocationBtnBeenTapped = false
    private var inTaxiMode = false    // by this determine after denied request, whether to use SCH or base it on distance
    var thickRouteDriver: Driver? = null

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
        // The first list holds drivers whose paths run near the client's in the same direction.
        // The second holds the ones that were filtered out.
        val trajectoryFilterResult: Pair<ArrayList<Driver>, ArrayList<Driver>> = drivers.filterWhosePathsNearInSameDirectionAs(Shared.currentClient, thickness)

        if (trajectoryFilterResult.first.size > 0) {

            // Offered drivers are taken out of both search lists, so a later round never offers
            // them again.
            trajectoryFilterResult.first.sortByCost().apply {
                // add to accept list
                driversToAccept.addAll(this)
                // remove from search list
                inSameModeDrivers.removeDrivers(this)

                // This requires inSameTimeIntervalDrivers to have been assigned by
                // searchForSameWaySameCitySCH first, or this lateinit access throws.
                inSameTimeIntervalDrivers.removeDrivers(this)
            }

            iterateOverDriversToAccept()

        } else if (trajectoryFilterResult.second.size > 0) {

            // sort the filtered-out drivers by their mean distance to the client
            val closestDrivers = trajectoryFilterResult.second.sortByMeanDistanceTo(Shared.currentClient)

            if (closestDrivers.size > 0) {
                pulseAnimation.stop()

                // Once the client has tapped Adjust Location, the dialog is skipped and the
                // closest driver is used directly.
                if (!adjustLocationBtnBeenTapped) {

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
                // The two search functions call each other. Each round removes checked drivers
                // from inSameModeDrivers, and the search stops once that list is empty.
                searchForSameWaySameCitySCH(inSameModeDrivers)
            }
        } else {
            // drop the checked drivers and proceed to the next ones
            inSameModeDrivers.removeAll(drivers)
            if (inSameModeDrivers.size > 0) {
                searchForSameWaySameCitySCH(inSameModeDrivers)
            }
        }
    }

    private fun searchForSameWaySameCitySCH(drivers: ArrayList<Driver>) {
        val timeIntervalDriverSearchResult: Pair<ArrayList<Driver>, ArrayList<Driver>> =
                drivers.filterInSameTimeIntervalsAs(Shared.currentClient, withinTimeInterval)

        // This list is replaced on every round. searchForSameWaySameCityNormal then removes
        // offered drivers from it.
        inSameTimeIntervalDrivers = timeIntervalDriverSearchResult.first

        // filter drivers that have similar time intervals in routes with the client
        if (inSameTimeIntervalDrivers.size == 0) {
            if (moveToNextTimeInterval()) {
                searchForSameWaySameCitySCH(inSameModeDrivers)
            } else {

                // Index 0 re-shows the last driver's offer if there was one and 1 cancels. Any
                // other index does nothing, so the search stays where it is.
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
            searchForSameWaySameCityNormal(inSameTimeIntervalDrivers)
        }
    }

    /**
     * Draws the given Driver's route as thick route on the map and moves the camera over it
     */
    private fun drawDriverThickRoute(driver: Driver) {
        thickRouteDriver = driver

        val thickness = (settingsFromDB["ClientAPP_ThickRouteThickness"] as? Double) ?: 500.0
        // mMap.style must already be loaded, or the !! throws.
        thickRoute = Route.getInstance(mContext, mMap.style!!)
                                    .generateThickRoute(driver.route, thickness)

        Route.getInstance(mContext, mMap.style!!).draw(driver.route)
        thickRoute?.let {
            Route.getInstance(mContext, mMap.style!!).drawThick(it)
        }

        // The route's first and last decoded points serve as the two camera corners. An empty
        // route throws at index 0, which the catch absorbs.
        checkMapIsReadyThen {
            try {
                val latlngs = PolyUtil.decode(driver.route)
                val southwest = latlngs[0].convertToMapboxLatLng()
                val northeast = latlngs.get(latlngs.size - 1).convertToMapboxLatLng()
                mMap.moveCameraToRegion(southwest, northeast)
            } catch (e: Exception) {
                // a route that can't be decoded leaves the camera where it is
            }
        }
    }

    private fun alertOfferNewFare(andSaveDate: Any?, driver: Driver, driverMadeAnOffer: Boolean) {
        // The fare dialog only appears when the date is a String. Any other value, null included,
        // shows nothing.
        if (andSaveDate is String) {
            Alert.alertOffer(mContext, getString(R.string.Please_specify_the_fare), andSaveDate, OfferNewFareCallback(driver, driverMadeAnOffer))
        }
    }

    /** Asks the client to offer a higher fare or to accept the driver's offer */
    internal fun alertOfferAgainNextAccept(client: Client, driver: Driver) {

        // The previous dialog is dismissed first so that only one offer dialog is ever open.
        alertAcceptOfferNextDialog?.dismiss()

        val offerNewCost = getString(R.string.Please_offer_a_fare_more_than_XXX_dram, client.cost)
        val accept = getString(R.string.OR_Accept_driver_XXX_dram_offer, driver.sch_fare)

        val uidDriver = UidDriver()
        uidDriver.driver = driver
        // The uid comes from client.driver, not from the Driver object.
        uidDriver.uid = client.driver

        // Index 1 asks for a new fare and 2 accepts the driver's offer. Any other index moves to
        // the next driver in different cities.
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

    private fun alertAcceptOfferNext(client: Client, uidDriver: UidDriver): AlertDialog? {
        alertAcceptOfferNextDialog?.dismiss()

        var accept = uidDriver.driver.date
        var startsXXXandAsksYYY = uidDriver.driver.sch_fare
        var msg = getString(R.string.Driver_starts_at_XXX_and_asks_YYY_dram, accept, startsXXXandAsksYYY)
        var isAutoDeducted = false
        // When the client's cost covers the driver's fare, the client's cost is shown as the ride
        // fare and marked auto-deducted. With cost 1500 and sch_fare 1200 it shows 1500. With cost
        // 1000 it shows the driver's 1200 ask.
        if (client.cost >= uidDriver.driver.sch_fare) {
            msg = getString(R.string.Driver_starts_at_XXX_Ride_fare_will_be_YYY_dram, accept, client.cost)
            isAutoDeducted = true
        }

        return io.gallafen.android.client.views.Alert.alertAcceptOfferNext(mContext, msg, isAutoDeducted) {
            when (it) {
                0 -> {
                    verifyDriverHasFreeSeatAndAcceptClient(uidDriver)
                }

                1 -> {
                    alertOfferNewFare(accept, uidDriver.driver, false)
                    // start pulse animation again
                    pulseAnimation.start()
                }

                2 -> {
                    // The next driver is looked up in the mode the search is currently in.
                    if (inSameCityMode()) {
                        nextDriverSameCity()
                    } else {
                        nextDriverDiffCities()
                    }
                }
            }
        }
    }

    private fun alertAcceptOfferDenyRequest(client: Client, uidDriver: UidDriver): AlertDialog? {
        alertAcceptOfferNextDialog?.dismiss()

        val accept = uidDriver.driver.date
        val msg: String
        var isAutoDeducted = false

        if (inTaxiMode) {
            // A cost of 0 means no fixed fare, so the message says the fare is calculated from
            // kilometres. Both taxi-mode messages are auto-deducted.
            if (client.cost == 0) {
                msg = getString(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Ride_fare_will_be_calculated_based_on_passed_kilometers, accept)
                isAutoDeducted = true
            } else {
                msg = getString(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Fare_is_YYY_dram, accept, client.cost)
                isAutoDeducted = true
            }
        } else {
            // The fare shown is the higher of the two amounts. With cost 1500 and sch_fare 1200 it
            // shows 1500, auto-deducted. With cost 1000 it shows 1200, not auto-deducted.
            if (client.cost >= uidDriver.driver.sch_fare) {
                msg = getString(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Fare_will_be_YYY_dram, accept, client.cost)
                isAutoDeducted = true
            } else {
                msg = getString(R.string.DRIVER_REQUEST_Ride_starts_at_XXX_Fare_will_be_YYY_dram, accept, uidDriver.driver.sch_fare)
            }
        }
        return io.gallafen.android.client.views.Alert.alertAcceptOfferNext(mContext, msg, isAutoDeducted, getString(R.string.DENY)) { it: Int ->
            // delete the driver's pushed request
            Network.deleteDBNode(mContext, "/pushes/" + firebaseUser.uid, DenyRequestCallback)

            when (it) {
                0 -> {
                    verifyDriverHasFreeSeatAndAcceptClient(uidDriver)
                }

                1 -> {
                    // ask the fare
                    alertOfferNewFare(accept, uidDriver.driver, true)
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
}
