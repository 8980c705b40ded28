package io.gallafen.android.client.activities

import android.content.Context
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseUser
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.tooltip.Tooltip
import io.gallafen.android.client.R
import io.gallafen.android.client.extensions.hasValidRoute
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.Marker
import io.gallafen.android.client.models.UidDriver
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.PulseAnimation
import io.gallafen.android.client.utils.SettingsFromDBHelper
import io.gallafen.android.client.views.Alert
import io.gallafen.android.client.views.DynamicView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import kotlin.math.absoluteValue
import kotlin.text.toIntOrNull

class MapsActivity : AppCompatActivity(), PermissionsListener, OnMapReadyCallback,
        SettingsFromDBHelper.OnSettingsFetchedListener, MapboxMap.OnMoveListener, DynamicView.OnOkClickListener {

    /**
     * Companion fields are static, so markers, addresses and settings are shared by every instance
     * of this activity and outlive any one of them.
     */
    companion object {
        private var markerInit: Marker? = null
        private var markerFinal: Marker? = null
        private var address_i: Address? = null
        private var address_f: Address? = null

        private lateinit var dateFormatter:SimpleDateFormat
        private lateinit var settingsFromDB: HashMap<String, Any>
    }

    private var adjustLocationBtnBeenTapped = false
    var showHowToUseDV: DynamicView? = null
    private var thickRouteDriver: Driver? = null
    private var inSameModeDrivers:ArrayList<Driver> = ArrayList()
    var inTaxiMode = false
    var inNormalMode = false

    lateinit var firebaseUser: FirebaseUser
    lateinit var mContext: Context

    lateinit var pulseAnimation: PulseAnimation
    var onSubmitClickedTooltip:Tooltip? = null

    private var showTooltipSetHandler:Handler? = null
    private var showTooltipSetRunnable:Runnable? = null

    // True when the driver's date lies within the tolerance of the client's date and is not in the past
    private fun isClientDateIdenticalTo(driverDate:String, withTolerance:Long):Boolean{
        // Times are epoch milliseconds. For a 30-minute tolerance (1_800_000), a 10:00 client date
        // matches a driver at 9:40 or 10:20, as long as that driver time is not already past.
        return try{
            val now = Calendar.getInstance().time
            val driverDateD = dateFormatter.parse(driverDate)
            val clientDate = dateFormatter.parse(Shared.currentClient.date)
            val delta = clientDate.time - driverDateD.time
            val check = driverDateD.time - now.time

            // The tolerance bound is strict, so a gap of exactly the tolerance fails. check >= 0
            // rejects drivers whose time has already gone by.
            if (delta.absoluteValue < withTolerance && check>=0) true
            else false
        }catch (e:Exception){ false }
    }

    // Goes on with accepting the driver only when the driver still has a free seat
    private fun verifyDriverHasFreeSeatAndAcceptClient(byUidDriver: UidDriver){
        // With no free seat or a failed fetch, nothing happens: the driver is not set and the user
        // gets no message.
        verifyDriverHasFreeSeat(byUidDriver.uid) { hasFreeSeat ->
            if (hasFreeSeat) {
                Shared.currentClient.driver = byUidDriver.uid
                continueToAcceptDriver()
            }
        }
    }

    private fun verifyDriverHasFreeSeat(driverUid:String, callback:(Boolean)->Unit){
        // A failed fetch is treated the same as zero free seats.
        Network.fetchSeatsNumber(mContext, driverUid) { isFetched, freeSeatsNumber ->
            callback(isFetched && freeSeatsNumber > 0)
        }
    }

    private fun isClientPriceHigherThan(driverPrice:Int):Boolean{
        // An equal price also returns true.
        return Shared.currentClient.cost >= driverPrice
    }

    private fun markerButtonHandler(){
        // The delete callback is empty, so start() does not wait for the node to be removed.
        Network.deleteDBNode(mContext, "/pushes/${firebaseUser.uid}", { })
        checkMapIsReadyThen { start() }
    }
    fun getAdjustLocationBtnBeenTapped(): Boolean{ return adjustLocationBtnBeenTapped }
    fun setAdjustLocationBtnBeenTapped(flag:Boolean){
        adjustLocationBtnBeenTapped = flag
    }

    /**
     * Clears both markers and addresses so an earlier route cannot leak into this driver's offer.
     * Relabelling the submit button sends later taps to nextButtonHandler.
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
        Shared.currentClient.makeInvisible(mContext) {
            findViewById<ProgressBar>(R.id.indicator).visibility = View.GONE
        }
        findViewById<Button>(R.id.btn_submit).text = getString(R.string.NEXT_DRIVER)
        findViewById<Button>(R.id.btn_submit).visibility = Button.VISIBLE
    }

    fun submitButtonHandler(){
        // The button label decides the action. Any label other than SUBMIT is handled as "next
        // driver".
        if(findViewById<Button>(R.id.btn_submit).text == getString(R.string.SUBMIT)) {

            findViewById<Button>(R.id.btn_search_cancel).isSelected = true
            findViewById<Button>(R.id.btn_submit).visibility = Button.INVISIBLE
            findViewById<Button>(R.id.btn_marker).visibility = Button.INVISIBLE
            Shared.currentClient.accepted = "false"
            Shared.currentClient.driver = ""
            Shared.currentClient.onlyme = "taxi"
            // The date is cleared only in normal mode; other modes keep the chosen date.
            if(inNormalMode){
                Shared.currentClient.date = ""
            }
            // start() runs only after the save callback, so addresses are re-read after the client
            // record is written.
            Network.saveUserIntoDB(mContext,
                    Shared.currentClient,
                    { start() })
            pulseAnimation.start()
        }else{
            nextButtonHandler()
        }
        if (showTooltipSetRunnable != null) {
            showTooltipSetHandler?.removeCallbacks(showTooltipSetRunnable)
            onSubmitClickedTooltip?.dismiss()
        }
        if (showHowToUseDV != null) {
            findViewById<RelativeLayout>(R.id.activity_maps).removeView(showHowToUseDV)
        }
    }

    private fun nextButtonHandler(){
        // Nothing happens when there is no current driver or it is no longer in the list.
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
     * The callback is only ever called with true. Rejected fares show an alert and never call it.
     * With free rides allowed outside taxi mode, 0 passes. Otherwise the fare must be at least 100
     * and a multiple of 50, e.g. 150 passes, while 120 and 50 fail.
     */
    fun checkFare(fare: String, callback: (Boolean) -> Unit) {
        val feeInt = fare.toIntOrNull()
        // A missing or non-Boolean setting allows free rides. settingsFromDB must be set before
        // this runs.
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

    fun start() {
        findViewById<ProgressBar>(R.id.indicator).visibility = View.VISIBLE
        getCurrentClientLocationsAddresses { isFound ->
            findViewById<ProgressBar>(R.id.indicator).visibility = View.GONE
            if (isFound) {
                showAddressesOnScreen()
                setCurrentUserAddresses()
            }
        }
    }

    /**
     * Unlike start(), this stores the addresses without showing them on screen.
     */
    fun continueToAcceptDriver(){
        findViewById<ProgressBar>(R.id.indicator).visibility = View.VISIBLE
        getCurrentClientLocationsAddresses { isFound ->
            findViewById<ProgressBar>(R.id.indicator).visibility = View.GONE
            if (isFound) setCurrentUserAddresses()
        }
    }

    fun showAddressesOnScreen(){
        // Either address alone is enough to reveal the address panel.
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

    fun setCurrentUserAddresses(){
        // A missing address is stored as an empty string, never null.
        if(address_i!=null) Shared.currentClient.address_i = createAddressStringForDB(address_i!!) else Shared.currentClient.address_i = ""
        if(address_f!=null) Shared.currentClient.address_f = createAddressStringForDB(address_f!!) else Shared.currentClient.address_f = ""
    }

    /**
     * For example, house 12, road Main and city Yerevan give "12, Main, Yerevan". Town and village
     * appear only together with state. A null address gives "".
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

}
