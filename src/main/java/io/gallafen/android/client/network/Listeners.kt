/*
 * Attaches Firebase Realtime Database listeners to the signed-in client's record, to one driver's
 * record and to the client's push entries, and passes what changes to callbacks. Each public
 * method hands off to an internal request method that checks connectivity first. When offline,
 * that method shows a retry-or-close alert, then calls itself again on retry or closes the app.
 * The singleton keeps each attached listener and the watched driver uid in fields, so the remove
 * methods can detach them from the same paths. Only one listener of each kind is remembered, and a
 * later registration replaces the stored reference.
 */
package io.gallafen.android.client.network

import android.content.Context
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mapbox.mapboxsdk.geometry.LatLng

import io.gallafen.android.client.R
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.Push
import io.gallafen.android.client.shared.Shared
import io.gallafen.android.client.utils.Utils
import io.gallafen.android.client.views.Alert

object Listeners {
    private var TAG = "Listeners"

    /**
     * Passes the callback through unchanged; the callback's string is the new "accepted" value.
     */
    fun listenForDriverAcceptedOrDenied(context: Context, callback: (String?, Client?, Driver?) -> Unit) {
        this.listenForDriverAcceptedOrDeniedRequest(context, callback)
    }

    /**
     * Set only when a location listener is attached, and read again to rebuild the "/drivers/..."
     * path on removal.
     */
    private var driver_uid: String? = null
    private var listnerForDriverAccptedORDenied: ChildEventListener? = null
    private var listnerForDriverLocationUpdate: ValueEventListener? = null
    private var listnerForPushes: ChildEventListener? = null
    internal fun listenForDriverAcceptedOrDeniedRequest(context: Context, callback: (String?, Client?, Driver?) -> Unit) {
        if (Network.isNetworkConnected(context) == true) {
            // With no signed-in user it returns at once, attaching nothing and never calling back.
            val uid = FirebaseAuth.getInstance().uid ?: return
            val ref = FirebaseDatabase.getInstance().getReference("/clients/$uid")
            listnerForDriverAccptedORDenied =
                ref.addChildEventListener(object : ChildEventListener {
                    // Left empty, so the children already present when the listener attaches do
                    // not fire the callback; only later changes do.
                    override fun onChildAdded(p0: DataSnapshot, p1: String?) {
                    }

                    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                        val key = snapshot.key ?: return
                        // The safe cast drops values that are not strings, so a stored boolean
                        // true is ignored just as a missing value is.
                        val value = snapshot.value as? String ?: return
                        // Only the "accepted" child counts, and only the values "true" or
                        // "denied". For example, a change from "false" to "denied" reaches
                        // checkValue and then calls callback("denied", client, driver), while a
                        // change to "false" is ignored.
                        if (key == "accepted") {
                            if (value == "true" || value == "denied") {
                                checkValue(context, value.toString()) { client, driver ->
                                    callback(value, client, driver)
                                }

                            }
                        }
                    }

                    override fun onChildRemoved(p0: DataSnapshot) {
                    }

                    override fun onChildMoved(p0: DataSnapshot, p1: String?) {
                    }

                    override fun onCancelled(p0: DatabaseError) {
                    }

                })
        } else {
            val message = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, message) {
                if (it == true) {
                    // On retry the same callback is passed on, and the recursion checks
                    // connectivity again before it attaches.
                    this.listenForDriverAcceptedOrDeniedRequest(context) { s, client, driver ->
                        callback(s,client,driver)
                    }
                } else {
                    Utils.closeApp()
                }
            }
        }
    }

    /**
     * Reloads the current client, stores it in Shared.currentClient, and loads the assigned driver
     * only when one is set, so both objects reach the callback together.
     */
    internal fun checkValue(context: Context,value: String,callback: (Client?, Driver?) -> Unit) {
        Network.fetchCurrentUser(context) { client ->
            if (client != null) {
                Shared.currentClient = client
                // An empty driver string means no driver is assigned, so the callback gets the
                // client with a null driver.
                if (Shared.currentClient.driver != "") {
                    Network.fetchDriver(context,Shared.currentClient.driver) { driver ->
                        callback(client, driver)
                    }
                } else {
                    callback(client, null)
                }
            } else {
                // A failed client fetch reports null for both values.
                callback(null, null)
            }
        }
    }

    fun listenForDriverLocationUpdate(context: Context, uid: String, callback: (LatLng?) -> Unit) {
        this.listenForDriverLocationUpdateRequest(context, uid, callback)
    }

    internal fun listenForDriverLocationUpdateRequest(context: Context, uid: String, callback: (LatLng?) -> Unit) {
        if (Network.isNetworkConnected(context) == true) {
            val ref = FirebaseDatabase.getInstance().getReference("/drivers/$uid")
            // Saved so that removeListenerForDriverLocationUpdate detaches from this same driver
            // path.
            this.driver_uid = uid
            this.listnerForDriverLocationUpdate = ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    Log.d(this@Listeners.TAG, "We fetched driver location from Firebase Database")
                    // A snapshot that does not map to a Driver, such as a missing node, ends here
                    // with no callback.
                    val driver = snapshot.getValue(Driver::class.java) ?: return
                    val driverloc = LatLng(driver.loc_latitude, driver.loc_longitude)
                    callback(driverloc)
                }
                override fun onCancelled(p0: DatabaseError) {
                    // A cancelled listener, for example one denied by database rules, is reported
                    // as a null location.
                    callback(null)
                }
            })
        } else {
            val message = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, message) {
                if (it) {
                    this.listenForDriverLocationUpdateRequest(context, uid) { latlng ->
                        callback(latlng)
                    }
                } else {
                    Utils.closeApp()
                }
            }
        }
    }

    fun listenForPushes(context: Context, callback: (Push?) -> Unit) {
        this.listenForPushesRequest(context, callback)
    }

    internal fun listenForPushesRequest(context: Context, callback: (Push?) -> Unit) {
        if (Network.isNetworkConnected(context) == true) {
            val uid = FirebaseAuth.getInstance().uid ?: return
            // This resolves to the same location as the "/pushes/$uid" path used in
            // removeListenerForPushes.
            val ref = FirebaseDatabase.getInstance().getReference("pushes").child(uid)
            this.listnerForPushes = ref.addChildEventListener(object : ChildEventListener {
                // This fires once for every existing push when the listener attaches, and again
                // for each new one, so older pushes are delivered too.
                override fun onChildAdded(snapshot: DataSnapshot, p1: String?) {
                    val push = snapshot.getValue(Push::class.java)
                    callback(push)
                }

                override fun onChildChanged(snapshot: DataSnapshot, p1: String?) {
                    // An edited push is delivered the same way as a new one, so the callback
                    // cannot tell the two apart.
                    val push = snapshot.getValue(Push::class.java)
                    callback(push)
                }

                override fun onChildRemoved(p0: DataSnapshot) {
                }

                override fun onChildMoved(p0: DataSnapshot, p1: String?) {
                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })
        } else {
            val message = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, message) {
                if (it == true) {
                    this.listenForPushesRequest(context) { push ->
                        callback(push)
                    }
                } else {
                    Utils.closeApp()
                }
            }
        }
    }

    //Remove Listners

    fun removeListnerForDriverAccptedORDenied() {
        val listner = this.listnerForDriverAccptedORDenied ?: return
        // Rebuilds the client path from the uid signed in at the time of removal.
        val uid = FirebaseAuth.getInstance().uid
        FirebaseDatabase.getInstance().getReference("/clients/$uid").removeEventListener(listner)
    }

    fun removeListenerForDriverLocationUpdate() {
        val listner = this.listnerForDriverLocationUpdate ?: return
        // Uses the driver uid saved at the last registration.
        FirebaseDatabase.getInstance().getReference("/drivers/$driver_uid").removeEventListener(listner)
    }

    fun removeListenerForPushes() {
        val listner = this.listnerForPushes ?: return
        // With no signed-in user the listener is left attached.
        val uid = FirebaseAuth.getInstance().uid ?: return
        FirebaseDatabase.getInstance().getReference("/pushes/$uid").removeEventListener(listner)
    }
}
