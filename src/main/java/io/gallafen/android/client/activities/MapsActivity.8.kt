package io.gallafen.android.client.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager

import io.gallafen.android.client.R
import io.gallafen.android.client.anim.AnimatingMarker
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Address
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.Marker
import io.gallafen.android.client.models.UidDriver
import io.gallafen.android.client.network.Listeners
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.network.ReverseGeo
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.CheckForUpdate
import io.gallafen.android.client.utils.Player
import io.gallafen.android.client.utils.Route
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import io.gallafen.android.client.utils.SettingsFromDBHelper
import io.gallafen.android.client.views.Alert
import io.gallafen.android.client.views.DynamicView
import io.gallafen.android.client.views.ProgressBarDialog

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap

class MapsActivity : AppCompatActivity(),
    PermissionsListener, OnMapReadyCallback, SettingsFromDBHelper.OnSettingsFetchedListener,
    MapboxMap.OnMoveListener, DynamicView.OnOkClickListener {

    lateinit var progressBarDialog : ProgressBarDialog
    private lateinit var mMapView: MapView
    lateinit var mMap: MapboxMap
    lateinit var mContext: Context
    lateinit var player:Player
    lateinit var firebaseUser: FirebaseUser


    companion object{
        val TAG : String = MapsActivity::class.java.simpleName
        val LOCATION_REQUEST_CODE = 1
        val CALL_PHONE_CODE = 2
        val REQUESTING_LOCATION_UPDATES_KEY: String = "requesting_location_updates"
        @SuppressLint("SimpleDateFormat")
        var dateFormatter = SimpleDateFormat("dd/MM/yyyy hh:mm:ss")
        var mMapShared: MapboxMap? = null
        var mSymbolManagerShared: SymbolManager? = null
        var mLineManagerShared: LineManager? = null
        var address_i: Address? = null
        var address_f: Address? = null
        var uidDrivers : ArrayList<UidDriver> = ArrayList()
        var markerInit: Marker? = null
        var markerFinal: Marker? = null
        var settingsFromDB: HashMap<String, Any> = HashMap()



        /////////////////////////////////////// ANIMATING DRIVERS /////////////////////////////////////////////////
        var animatingDriverMarker : AnimatingMarker? = null
    }

    private var withinTimeInterval = 0L
    private var adjustLocationBtnBeenTapped: Boolean = false
    private var uidDriversSorted: ArrayList<UidDriver> = ArrayList()
    private var inSameModeDrivers:ArrayList<Driver> = ArrayList()
    private var driversToAccept: ArrayList<Driver> = ArrayList()
    private var inSameTimeIntervalDrivers:ArrayList<Driver> = ArrayList()
    private val TIME_INTERVAL_DEFAULT_WIDE = 0L
    private var thickRoute: Polygon? = null
    private var thickRouteDriver: Driver? = null
    private var lastAlertedUidDriver: UidDriver? = null
    private var reverseGeoInit: ReverseGeo? = null
    private var reverseGeoFinal: ReverseGeo? = null
    var inTaxiMode: Boolean = false


    private fun clearSearchingData()
    {
        inSameModeDrivers.clear()
        inSameTimeIntervalDrivers.clear()
        driversToAccept.clear()
        // mMap.style!! throws if the style is not loaded yet, so this must run only after the map
        // is ready.
        Route.getInstance(mContext, mMap.style!!).remove()
        Route.getInstance(mContext, mMap.style!!).removeThick()
        thickRoute = null
        thickRouteDriver = null
        withinTimeInterval = TIME_INTERVAL_DEFAULT_WIDE
        adjustLocationBtnBeenTapped = false
        lastAlertedUidDriver = null
        uidDriversSorted.clear()
        // uidDrivers lives in the companion object, so clearing it affects every user of that
        // shared list.
        uidDrivers.clear()
    }

    override fun onBackPressed() {  //Do disable back button pressing
    }

    private fun cancel(invokeWhyYouCancelAlert: Boolean = false, alertRideFinishedSuccessfully: Boolean = false,
                        acceptedUidDriver: UidDriver? = null, closeApp: Boolean = false) {
        // The rollback runs only while a driver is assigned. cancelConfirm then sets accepted to
        // "canceled", so a second call to cancel does not give seats or fare back twice.
        if(Shared.currentClient.accepted == "true" && Shared.currentClient.driver != ""){   //Puede ser TRUE, FALSE O CANCEL
            var seatsOcupied = 1
            if(!inTaxiMode && !Shared.currentClient.inOnlymeMode())
                // One seat is returned to the driver only outside taxi and only-me modes. In those
                // modes the seat count is fetched instead.
                Driver.updateSeats(mContext, Shared.currentClient.driver, -seatsOcupied) {
                }
            else {
                Network.fetchSeatsNumber(mContext!!, Shared.currentClient.driver) { _, _ ->
                }
            }
            // The fare is rolled back by this client's cost, passed as a negative amount.
            Driver.updateRideFare(Shared.currentClient.driver, -1 * Shared.currentClient.cost)
        }

        // Pending reverse-geocoding requests are stopped and dropped, so their results cannot
        // reach the scene after it is cleared.
        if(reverseGeoInit != null)
            reverseGeoInit!!.cancel()
        if(reverseGeoFinal != null)
            reverseGeoFinal!!.cancel()
        reverseGeoFinal = null
        reverseGeoInit = null
        Listeners.removeListenerForDriverLocationUpdate()

        clearScene()

        // Removes this user's node under /pushes. Its callback is empty, so the outcome is not
        // awaited.
        Network.deleteDBNode(mContext, "/pushes/"+firebaseUser.uid) {
        }
        cancelConfirm(alertRideFinishedSuccessfully, closeApp)
    }

    fun cancelConfirm(alertRideFinishedSuccessfully: Boolean, closeApp: Boolean){
        // The progress dialog stays up until the client record is saved. The activity finishes
        // only in that save callback, never before.
        progressBarDialog.show()
        (findViewById<Button>(R.id.btn_marker)as Button).visibility = View.INVISIBLE
        Shared.currentClient.accepted = "canceled"

        // An empty string stands for no assigned driver in device storage.
        SHARED_PREFERENCES.saveIntoDeviceStorage(this, hashMapOf(Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE to ""))

        Network.saveUserIntoDB(mContext!!, Shared.currentClient) {
            progressBarDialog.dismiss()
            if (closeApp)
                finish()
        }
    }


    override fun onStart() {
        super.onStart()
        mMapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        // Before the settings arrive, or if a key is absent or not a Boolean, the update check is
        // skipped.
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
        mMapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // In this override outState is nullable, and MapView needs a non-null Bundle.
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
        // The rating is sent and the ride is cancelled only after the user answers the dialog. The
        // stored driver uid below is cleared at once.
        Alert.alertDriverFinished(mContext!!, msg) { rating ->
            recalculateDriverRating(rating, driverUid)
            // The second argument marks the ride as finished successfully, not as cancelled by the
            // user.
            cancel(false, true)
        }
        val map = HashMap<String, String>()
        map.put(Globals.KEY_CLIENT_DRIVER_UID_IN_DEVICE_STORAGE, "")
        SHARED_PREFERENCES.saveIntoDeviceStorage(this, map)
    }

    private fun ratingWorsen(){
    }

    fun recalculateDriverRating(score:Int, ofDriverUid: String){
        val ref: DatabaseReference = FirebaseDatabase.getInstance().getReference("/drivers/"+ofDriverUid+"/rating")
        ref.runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                val rating = mutableData.getValue(Double::class.java)
                // A null rating means none is stored, so the first score becomes the rating.
                // Otherwise the new score is averaged with the stored value, e.g. 4.0 and a score
                // of 2 give 3.0. The Firebase client may run this block more than once if the node
                // changes at the same time.
                mutableData.value = if (rating == null) score.toDouble() else (rating + score) / 2
                return Transaction.success(mutableData)
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
            }
        })
    }
}
