package io.gallafen.android.client.activities

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.tooltip.Tooltip
import io.gallafen.android.client.R
import io.gallafen.android.client.anim.AnimatingMarker
import io.gallafen.android.client.extensions.createAddressObj
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.models.Marker
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.PulseAnimation
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import io.gallafen.android.client.utils.SettingsFromDBHelper
import io.gallafen.android.client.views.Alert
import io.gallafen.android.client.views.DynamicView
import io.gallafen.android.client.views.ProgressBarDialog

class MapsActivity : AppCompatActivity(), PermissionsListener, OnMapReadyCallback, SettingsFromDBHelper.OnSettingsFetchedListener,
    MapboxMap.OnMoveListener, DynamicView.OnOkClickListener {

  lateinit var mContext: Context
  private var driverCurrentLocation: LatLng? = null
  private var alertAcceptOfferNextDialog: AlertDialog? = null

  var onMapMoveTooltip: Tooltip? = null
  var onMarkerClickedTooltip: Tooltip? = null
  var onSubmitClickedTooltip: Tooltip? = null

  private var timeTolerance: Long = 0

  lateinit var progressBarDialog: ProgressBarDialog

  lateinit var pulseAnimation: PulseAnimation

  private var acceptedDriverPhone: String? = null

  var showHowToUse = false
  var showHowToUseDV: DynamicView? = null

  var inTaxiMode = false
  var inNormalMode = false

  /**
   * Kept in the companion object, so the markers and addresses are shared by every instance and
   * outlive a recreated activity; clearScene is what nulls them again.
   */
  companion object {
    private var markerFinal: Marker? = null
    private var markerInit: Marker? = null
    private var animatingDriverMarker: AnimatingMarker? = null
    private var address_i: Address? = null
    private var address_f: Address? = null
  }


  /**
   * Builds "key:value" pairs joined by '@', skipping null fields. For example, house number 12 and
   * road Main give "house_number:12@road:Main". Town and village are written only together with
   * state, so state appears twice when both are set. If every field is null the result is an empty
   * string.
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
    // Drops the trailing '@' left by the last pair; the length check skips an empty string.
    if (addrStr.length >= 1) {
      addrStr = addrStr.substring(0, addrStr.length - 1)
    }
    return addrStr
  }

  private fun setAddressesOnClickListener() {
    // Starts requesting the user's location
    enableLocationUpdates()

    findViewById<TextView?>(R.id.init_addr)?.setOnClickListener(
      initAddrClickListener(this))

    findViewById<TextView?>(R.id.final_addr)?.setOnClickListener(
      finalAddrClickListener(this))
  }

  fun handleScheduledRideButtonToggle() {
    if (inTaxiMode) {
      Alert.alertDateTimePickerKmOROffer(mContext, scheduledRideTaxiCallback(this))
    } else {
      Alert.alertDateTimePicker(mContext, scheduledRideWhenCallback(this))
    }
  }

  fun alertInvalidFare(msg: String) {
    val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
    val layout = layoutInflater.inflate(R.layout.alert_invalid_fare, null)
    builder.setView(layout)
    // Not cancelable, so the dialog closes only through its button.
    builder.setCancelable(false)
    val title = layout.findViewById<TextView>(R.id.alert_error_msg_tv)
    title.text = msg
    val dialog = builder.create()
    dialog.show()
    layout.findViewById<Button>(R.id.alert_invalid_fare_btn).setOnClickListener(alertInvalidFareListener(dialog))
  }

  private fun fetchCurrentUser() {
    Network.fetchCurrentUser(mContext, fetchCurrentUserCallback(this))
  }

  fun inSameCityMode(): Boolean {
    // Returns false until both addresses are known.
    if (address_i != null && address_f != null) return address_i!!.equal(address_f!!)
    else return false
  }

  fun alertSelectMode(msg: String, callback: () -> Unit) {
    val msgTrue = getString(R.string.TAXI)
    val msgFalse = getString(R.string.SAME_WAY)
    // The first button sets taxi mode and the second sets the same-way mode; the flag is set
    // before the callback so the callback reads the new value.
    Alert.alertMsgTwoBtn(mContext, msg, msgTrue, R.drawable.ic_local_taxi_green, msgFalse, R.drawable.ic_timeline_green, { x ->
      inTaxiMode = x
      callback()
    })
  }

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
    setDatabaseListeners()
    when (accepted) {
      "false" -> {
        restoreScene()
        if (Shared.currentClient.inSRMode()) {
          start()
        } else {
          pulseAnimation.start()
          address_i = createAddressObj(Shared.currentClient.address_i)
          address_f = createAddressObj(Shared.currentClient.address_f)
          showAddressesOnScreen()
        }
      }

      "true" -> {
        val driverUid = Shared.currentClient.driver
        // An empty driver uid restores nothing, and the screen stays as it is.
        if (driverUid != "") {
          address_i = createAddressObj(Shared.currentClient.address_i)
          address_f = createAddressObj(Shared.currentClient.address_f)
          Network.fetchDriver(mContext, driverUid, fetchDriverCallback(this, driverUid))
          restoreScene()
        }
      }

      "canceled" -> {
        findViewById<Button>(R.id.btn_marker).visibility = View.VISIBLE
        // check if the driver canceled the current ride. Access the device storage.
        val driverUid = SHARED_PREFERENCES.getFromDeviceStorage(this, Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE)
        if (driverUid != "") {
          Shared.currentClient.driver = driverUid
          driverFinished(getString(R.string.Driver_canceled_the_ride), driverUid)
        } else {
          alertSelectMode(getString(R.string.Select_an_option_to_start), startUpCallback(this))
        }
      }

      "denied" -> {
        // The denial is cleared only on the local client object before searching again with
        // start().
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

  private fun restoreScene() {
    // Normal mode is always the opposite of SR mode when a ride is restored.
    inNormalMode = !Shared.currentClient.inSRMode()
    val btnSearchCancel = findViewById<Button>(R.id.btn_search_cancel)
    btnSearchCancel.setSelected(true)
    showAddressesOnScreen()
    placeUserMarkers()
  }

  private fun placeUserMarkers() {
    // Markers can only be added once the map is ready, so this step is deferred until then.
    checkMapIsReadyThen({
      val btnInitLatLng = LatLng(Shared.currentClient.latitude_init.toDouble(), Shared.currentClient.longitude_init.toDouble())
      val btnFinalLatLng = LatLng(Shared.currentClient.latitude_final.toDouble(), Shared.currentClient.longitude_final.toDouble())
      markerInit = placeInitMarker(btnInitLatLng)
      markerFinal = placeFinalMarker(btnFinalLatLng)
    })
  }

  fun clearScene() {
    // Resets the screen to a fresh state with no ride. Markers are removed from the map before
    // their references are dropped; a dropped reference alone would leave them drawn.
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
    // Normal mode is the default when no ride is active.
    inNormalMode = true
    pulseAnimation.stop()
    address_i = null
    address_f = null
    findViewById<TextView>(R.id.init_addr).text = ""
    findViewById<TextView>(R.id.final_addr).text = ""
    timeTolerance = 0.toLong()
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

  private fun clearTooltipData() {
    // Shown tooltips are dismissed before their references are nulled, so none stay on screen
    // without a handle.
    showHowToUse = false
    onMapMoveTooltip?.dismiss()
    onMarkerClickedTooltip?.dismiss()
    onSubmitClickedTooltip?.dismiss()
    showHowToUseDV = null
    onMapMoveTooltip = null
    onMarkerClickedTooltip = null
    onSubmitClickedTooltip = null
  }
}
