/*
 * Wraps Firebase Realtime Database reads, writes and deletes on the clients, drivers and pushes
 * nodes behind plain callbacks. Most public methods forward to a private request method that first
 * calls isNetworkConnected; offline, it shows Alert.alertCloseAppTryAgain and on retry calls
 * itself again with the same arguments, otherwise Utils.closeApp ends the app. Online, a one-shot
 * listener or a task listener reports the outcome, with failures given as null, false, an empty
 * list or a localized error string carrying a distinct code per call site. fetchSeatsNumber builds
 * on fetchValueFromDB, and uploadDeviceToken writes without the connectivity gate.
 */
package io.gallafen.android.client.network

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.gallafen.android.client.R
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.models.Driver
import io.gallafen.android.client.models.Push
import io.gallafen.android.client.registration.MyFirebaseInstanceService
import io.gallafen.android.client.utils.ArrayMakers
import io.gallafen.android.client.utils.Utils
import io.gallafen.android.client.views.Alert

/**
 * As a Kotlin object, one instance holds TAG and the flag below for the whole process; its methods
 * keep no other state between calls.
 */
object Network {
    val TAG: String = "Network"

    var invoke_pls_spec_village_counter_alert: Boolean = true

    /************ Fetch the current user
     ******************************************************************************************/
    fun fetchCurrentUser(context: Context, callback: (Client?) -> Unit) {
        // Each public method like this one only forwards its arguments to the private request
        // method and passes the result straight through; the retry logic lives in the request
        // method.
        fetchCurrentUserRequest(context) {
            callback(it)
        }
    }

    private fun fetchCurrentUserRequest(context: Context, callback: (Client?) -> Unit) {
        // Offline, the else branch prompts instead of failing: retry re-enters this method with
        // the same context and callback, so the prompt can repeat until a connection is found or
        // the user closes the app.
        if (isNetworkConnected(context)) {
            // Without a signed-in user the callback gets null at once and no read is made; the
            // elvis return compiles because callback returns Unit.
            val uid = FirebaseAuth.getInstance().uid ?: return callback(null)
            val ref = FirebaseDatabase.getInstance().getReference("/clients/$uid")

            // A single-value listener reads the node once and detaches, so later changes to the
            // client record do not call the callback again.
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d(TAG, "We fetched the user from Firebase Database")
                    // A missing /clients/<uid> node yields null here, so a null result can mean no
                    // record, a cancelled read or no signed-in user; callers cannot tell these
                    // apart.
                    val client: Client? = dataSnapshot.getValue(Client::class.java) // We fetch the client
                    callback(client)
                }
                override fun onCancelled(error: DatabaseError) {
                    callback(null)
                }
            })
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) fetchCurrentUserRequest(context) { callback(it) } else Utils.closeApp()
            }
        }
    }


    /************ Fetch other user, a driver
     ******************************************************************************************/
    fun fetchDriver(context: Context, driverUid: String, callback: (Driver?) -> Unit) {
        fetchDriverRequest(context, driverUid) {
            callback(it)
        }
    }

    private fun fetchDriverRequest(context: Context, driverUid: String, callback: (Driver?) -> Unit) {
        if (isNetworkConnected(context)) {
            // The driver is read once from /drivers/<driverUid>; as with the client, a missing
            // node and a cancelled read both give null.
            val ref = FirebaseDatabase.getInstance().getReference("/drivers/$driverUid")
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d(TAG, "We fetched the driver from Firebase Database")
                    val driver: Driver? = dataSnapshot.getValue(Driver::class.java) // We fetch the driver
                    callback(driver)
                }
                override fun onCancelled(error: DatabaseError) {
                    callback(null)
                }
            })
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) fetchDriverRequest(context, driverUid) { callback(it) } else Utils.closeApp()
            }
        }
    }


    /************ Fetch all active drivers from the database
     ******************************************************************************************/
    fun fetchDrivers(context: Context, callback: (String?) -> Unit) {
        fetchDriversRequest(context) {
            callback(it)
        }
    }

    private fun fetchDriversRequest(context: Context, callback: (String?) -> Unit) {
        // The cast needs an Activity context; any other Context makes it throw before the
        // connectivity check, and the activity is used to move the callback onto the UI thread.
        val activity = context as Activity
        if (isNetworkConnected(context)) {
            // Ordering by loc_latitude and starting at 1.0 keeps only drivers whose loc_latitude
            // is at least 1.0; drivers without that child, or with a lower value such as 0.0, are
            // left out of the result.
            val ref = FirebaseDatabase.getInstance().reference.child("drivers").orderByChild("loc_latitude").startAt(1.0)
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d(TAG, "We fetched all active drivers from Firebase Database")
                    // The drivers are not returned through the callback; ArrayMakers takes the
                    // snapshot, and once its own completion runs, null is posted to the UI thread
                    // to signal success.
                    ArrayMakers(context).makeUidDriverFromDictionaryAndAddToArray(context, dataSnapshot) {
                        activity.runOnUiThread {
                            callback(null)
                        }
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {
                    // The number fills the code placeholder of the format string, so this failure
                    // is reported as code 145.
                    val msg = context.getString(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 145)
                    callback(msg)
                }
            })
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) fetchDriversRequest(context) { callback(it) } else Utils.closeApp()
            }
        }
    }


    /************ Fetch all online drivers
     ******************************************************************************************/
    fun fetchOnlineDrivers(context: Context, callback: (ArrayList<Driver>) -> Unit) {
        fetchOnlineDriversRequest(context) {
            callback(it)
        }
    }

    private fun fetchOnlineDriversRequest(context: Context, callback: (ArrayList<Driver>) -> Unit) {
        val onlineDrivers = arrayListOf<Driver>()
        if (isNetworkConnected(context)) {
            // Uses the same latitude-filtered query as fetchDriversRequest, so online here means a
            // loc_latitude of at least 1.0.
            val ref = FirebaseDatabase.getInstance().reference.child("drivers").orderByChild("loc_latitude").startAt(1.0)
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d(TAG, "We fetched all online drivers from Firebase Database")
                    for (eachDriver in dataSnapshot.children) {
                        val driver = eachDriver.getValue(Driver::class.java)
                        // Children that cannot be mapped to Driver are skipped instead of failing
                        // the whole list.
                        if (driver != null) onlineDrivers.add(driver)
                    }
                    callback(onlineDrivers)
                }
                override fun onCancelled(databaseError: DatabaseError) {
                    // A cancelled read returns the still-empty list, so callers see the same
                    // result as when no driver qualifies.
                    callback(onlineDrivers)
                }
            })
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) fetchOnlineDriversRequest(context) { callback(it) } else Utils.closeApp()
            }
        }
    }


    /************ Save user into database
     ******************************************************************************************/
    fun saveUserIntoDB(context: Context, client: Client, callback: (Boolean) -> Unit) {
        saveUserIntoDBRequest(context, client) {
            callback(it)
        }
    }

    private fun saveUserIntoDBRequest(context: Context, client: Client, callback: (Boolean) -> Unit) {
        if (isNetworkConnected(context)) {
            // Without a signed-in user the path would be the clients root, so nothing is written.
            val uid = FirebaseAuth.getInstance().uid ?: return callback(false)
            val ref = FirebaseDatabase.getInstance().getReference("/clients/$uid")

            // setValue replaces the whole /clients/<uid> node with the serialized client, dropping
            // any child the Client object does not carry; saveValueIntoDB changes single fields
            // instead.
            ref.setValue(client)
                .addOnSuccessListener {
                    Log.d("saveUserIntoDBRequest", "Finally we saved the client to Firebase Database")
                    callback(true)
                }
                .addOnFailureListener { callback(false) }
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) saveUserIntoDBRequest(context, client) { callback(it) } else Utils.closeApp()
            }
        }
    }


    /************ Save values into database
     ******************************************************************************************/
    fun saveValueIntoDB(context: Context, uid: String, keyValue: HashMap<String,Any>, callback: (String?) -> Unit) {
        saveValueIntoDBRequest(context, uid, keyValue) {
            callback(it)
        }
    }

    private fun saveValueIntoDBRequest(context: Context, uid: String, keyValue: HashMap<String,Any>, callback: (String?) -> Unit) {
        if (isNetworkConnected(context)) {
            // The node is chosen by comparing uid with the signed-in user: that user's own uid
            // writes under clients, while any other uid, or any uid when nobody is signed in,
            // writes under drivers. For example uid "abc" with signed-in uid "abc" updates
            // /clients/abc.
            var key = "clients"
            if (uid != FirebaseAuth.getInstance().uid) key = "drivers"

            val ref = FirebaseDatabase.getInstance().getReference("/$key").child(uid)
            // updateChildren only changes the keys in keyValue and leaves the node's other
            // children as they are; a null callback argument means success.
            ref.updateChildren(keyValue)
                .addOnSuccessListener {
                    callback(null) // All good, we have callback the error and set it as null
                }
                .addOnFailureListener {
                    val msg = context.getString(R.string.Failed_to_save_data_into_database_Please_try_again_code_XXX, 241)
                    callback(msg)
                }
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) saveValueIntoDBRequest(context, uid, keyValue) { callback(it) } else Utils.closeApp()
            }
        }
    }


    /************ Send a push to a user
     ******************************************************************************************/
    fun sendPushTo(context: Context, pushToUid: String, push: Push, callback: (String?) -> Unit) {
        sendPushToRequest(context, pushToUid, push) {
            callback(it)
        }
    }

    private fun sendPushToRequest(context: Context, pushToUid: String, push: Push, callback: (String?) -> Unit) {
        if (isNetworkConnected(context)) {
            // The push always goes to the fixed child push1, so a new push to the same uid
            // overwrites the previous one rather than adding to a queue.
            val ref = FirebaseDatabase.getInstance().getReference("pushes/$pushToUid/push1")

            ref.setValue(push)
                .addOnSuccessListener {
                    callback(null) // All good, we have callback the error and set it as null
                }
                .addOnFailureListener {
                    val msg = context.getString(R.string.Failed_to_save_data_into_database_Please_try_again_code_XXX, 538)
                    callback(msg)
                }
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) sendPushToRequest(context, pushToUid, push) { callback(it) } else Utils.closeApp()
            }
        }
    }


    /************ Delete a node from the database
     ******************************************************************************************/
    fun deleteDBNode(context: Context, nodePath: String, callback: (String?) -> Unit) {
        deleteDBNodeRequest(context, nodePath) {
            callback(it)
        }
    }

    private fun deleteDBNodeRequest(context: Context, nodePath: String, callback: (String?) -> Unit) {
        if (isNetworkConnected(context)) {
            // nodePath is used as given, and removeValue deletes the node together with everything
            // below it.
            val ref = FirebaseDatabase.getInstance().getReference(nodePath)

            ref.removeValue()
                .addOnSuccessListener {
                    callback(null) // All good, we have callback the error and set it as null
                }
                .addOnFailureListener {
                    // Delete failures reuse the save-failure message, with code 581.
                    val msg = context.getString(R.string.Failed_to_save_data_into_database_Please_try_again_code_XXX, 581)
                    callback(msg)
                }
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if ( tryAgain ) deleteDBNodeRequest(context, nodePath) { callback(it) } else Utils.closeApp()
            }
        }
    }


    /************ Fetch a value from database
     ******************************************************************************************/
    fun fetchValueFromDB(context: Context, path: String, callback: (String?, Any?) -> Unit) {
        fetchValueFromDBRequest(context, path) {error, value ->
            callback(error, value)
        }
    }

    private fun fetchValueFromDBRequest(context: Context, path: String, callback: (String?, Any?) -> Unit) {
        if (isNetworkConnected(context)) {

            // The path is read relative to the database root with a leading slash added.
            val ref = FirebaseDatabase.getInstance().getReference("/$path") // For example, "/drivers/$uid/seats"
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d(TAG, "We fetched the property from Firebase Database from $path")
                    // Reading as Any returns whatever type the node holds, such as a String, a
                    // Long or a Map, and null when the node does not exist; in that case error is
                    // also null.
                    val value: Any? = dataSnapshot.getValue(Any::class.java) // We fetch the Any kind of value
                    callback(null, value)
                }
                override fun onCancelled(error: DatabaseError) {
                    val msg = context.getString(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 342)
                    callback(msg, null)
                }
            })
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) fetchValueFromDBRequest(context, path) { error, value -> callback(error, value)  } else Utils.closeApp()
            }
        }
    }


    /************ Fetch the number of seats if vip or vii
     ******************************************************************************************/
    fun fetchSeatsNumber(context: Context, forDriverUid: String, callback: (String?, ArrayList<Int>?) -> Unit) {
        // The list is filled only inside the callback after the read, so each call gets its own
        // list.
        val vipVii = arrayListOf<Int>()

        val path = "/drivers/$forDriverUid/seats"
        // Read errors from fetchValueFromDB, including the offline retry prompt, are handled
        // there; only a successful read reaches the parsing below.
        fetchValueFromDB(context, path) { error, value ->
            if ( error != null ) {
                callback(error, null)
            } else {
                try {

                    // The seats value must be a String of at least two space-separated integers:
                    // "2 3" yields [2, 3], while "2 3 5" also yields [2, 3] with the rest ignored.
                    val vipViiStringSplitted: List<String> = (value as String).split(" ") // We obtain the selected seats for the vip and vii. For example: "2 3"
                    vipVii.add(vipViiStringSplitted[0].toInt())
                    vipVii.add(vipViiStringSplitted[1].toInt())

                } catch (e: Exception) {
                    // A null or non-String value, a single token such as "2", or a token that is
                    // not an integer throws in the block above and is reported as code 231.
                    val msg = context.getString(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 231)
                    callback(msg, null)
                    // Returning from the lambda keeps the code below from also calling the
                    // callback after the error was sent.
                    return@fetchValueFromDB
                }

                if (vipVii.size != 2) {
                    val msg = context.getString(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 235)
                    callback(msg, null)
                } else {
                    callback(null, vipVii)
                }
            }
        }
    }


    /************ Upload device token
     ******************************************************************************************/
    fun uploadDeviceToken(context: Context, callback: (String?) -> Unit) {
        // Unlike the other methods, this one skips isNetworkConnected and the retry prompt, and
        // reports a missing signed-in user as code 624.
        val uid = FirebaseAuth.getInstance().uid
        if (uid == null) {
            val msg = context.getString(R.string.Something_went_wrong_code_XXX, 624)
            callback(msg)
        } else {
            val ref = FirebaseDatabase.getInstance().reference.child("clients").child(uid)
            val service = MyFirebaseInstanceService()
            val token = service.getToken(context)

            val hashmap = HashMap<String, Any>()
            hashmap["device_token"] = token
            // Only the device_token child is written, and the completion listener handles success
            // and failure in one place, with code 625 for failure.
            ref.updateChildren(hashmap).addOnCompleteListener {
                if (it.isSuccessful) {
                    callback(null)
                } else {
                    val msg = context.getString(R.string.Something_went_wrong_code_XXX, 625)
                    callback(msg)
                }
            }
        }
    }


    /************ Check network connection ************/
    fun isNetworkConnected(context: Context?): Boolean {
        // A null context counts as not connected.
        if (context == null) return false
        // The as? cast turns a missing or unexpected service into a false result rather than an
        // exception.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        if (connectivityManager != null) {
            // Before API 23 any network reporting isConnected is enough; allNetworkInfo is used
            // because activeNetwork is only available from that level.
            if (Build.VERSION.SDK_INT < 23) {
                val networkInfo = connectivityManager.allNetworkInfo
                for (eachNetwork in networkInfo) {
                    if (eachNetwork.isConnected) {
                        return true
                    }
                }
            } else {
                val network = connectivityManager.activeNetwork
                if (network != null) {
                    val nwInfo = connectivityManager.getNetworkCapabilities(network)
                    if (nwInfo != null) {
                        // From API 23 only the active network counts, and only cellular or Wi-Fi
                        // transport qualifies; an active network offering only other transports,
                        // such as Ethernet, yields false.
                        if (nwInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nwInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    fun networkConnection(context: Context, callback: () -> Unit) {
        networkConnectionRequest(context) {
            callback()
        }
    }

    /**
     * Runs callback right away when connected; otherwise it prompts and, on retry, checks again,
     * so callback runs only after a connection is seen.
     */
    fun networkConnectionRequest(context: Context, callback: () -> Unit) {
        if (isNetworkConnected(context)) {
            callback()
        } else {
            val msg = context.getString(R.string.Please_check_your_internet_connection_and_try_again)
            Alert.alertCloseAppTryAgain(context, msg) { tryAgain ->
                if (tryAgain) networkConnectionRequest(context) { callback() } else Utils.closeApp()
            }
        }
    }
}
