/*
 * Holds one ride request as string-coded states and pushes its status changes to the database
 * under the signed-in user's uid. makeVisible and makeInvisible change fields locally first and
 * then write only those fields. accept runs a transaction on the client node, then updates the
 * driver's seats and fare. It sets Shared.currentClient to the new client only after every step
 * succeeds, and otherwise restores the snapshot taken before the call. Callbacks receive null on
 * success or an error message.
 */
package io.gallafen.android.client.models

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import io.gallafen.android.client.R
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared
import java.util.HashMap

/**
 * Every property has a default, so the class has a no-argument constructor, which
 * getValue(Client::class.java) needs to build it from a snapshot; accepted takes the values
 * "canceled", "false", "true" or "denied".
 */
data class Client(
    var latitude_init: Double = 40.177577,
    var longitude_init: Double = 44.512596,
    var latitude_final: Double = 40.177577,
    var longitude_final: Double = 44.512596,
    var cost: Int = 100,
    var accepted: String = "canceled",
    var driver: String = "",
    var phone: String = "",
    var onlyme: String = "no",
    var date: String = "00.00.19 00:00",
    var device_token: String = "",
    var address_i: String = "",
    var address_f: String = "",
    var id: String = ""
) {

    /**
     * Opens the request to drivers: accepted becomes "false", the driver is cleared and onlyme
     * becomes "sr". With no signed-in uid nothing is written and the callback is never called.
     */
    fun makeVisible(context: Context, callback: (String?) -> Unit) {
        val map = HashMap<String, Any>()
        accepted = "false"
        driver = ""
        onlyme = "sr"
        map["accepted"] = accepted
        map["driver"] = driver
        map["onlyme"] = onlyme

        FirebaseAuth.getInstance().uid?.let { uid ->
            Network.saveValueIntoDB(context, uid, map) {
                callback(it)
            }
        }
    }

    /**
     * Withdraws the request by setting accepted to "canceled"; unlike makeVisible it leaves onlyme
     * as it was.
     */
    fun makeInvisible(context: Context, callback: (String?) -> Unit) {
        val map = HashMap<String, Any>()
        accepted = "canceled"
        driver = ""
        map["accepted"] = accepted
        map["driver"] = driver

        FirebaseAuth.getInstance().uid?.let { uid ->
            Network.saveValueIntoDB(context, uid, map) {
                callback(it)
            }
        }
    }

    /**
     * False only when the request is accepted but has no driver, e.g. accepted "true" with driver
     * "".
     */
    fun validUser() = !accepted() || driver != ""

    fun accept(context: Context, byUidDriver: UidDriver, inTaxiMode: Boolean, callback: (String?) -> Unit) {
        val ref = FirebaseDatabase.getInstance().getReference("/clients/${FirebaseAuth.getInstance().uid}")

        // Snapshot restored on every failure path below.
        val clientBeforeAccept = Shared.currentClient
        // Captured by the handler and written inside doTransaction, which may run more than once.
        var weAccepted = true

        ref.runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                // A null node is returned unchanged, weAccepted stays true, and onComplete then
                // sees a null value and reports 266.
                mutableData.getValue(Client::class.java)?.let { clientPrev ->
                    val accepted = clientPrev.accepted
                    // Only an open ("false") or refused ("denied") request can be taken, so a
                    // request another driver already holds is left untouched.
                    if(accepted == "false" || accepted == "denied"){
                        clientPrev.driver = byUidDriver.uid
                        clientPrev.accepted = "true"
                        // Cost never drops, e.g. cost 100 with sch_fare 150 becomes 150, and 200
                        // stays 200.
                        if(clientPrev.cost < byUidDriver.driver.sch_fare){
                            clientPrev.cost = byUidDriver.driver.sch_fare
                        }
                        clientPrev.date = byUidDriver.driver.date
                        mutableData.value = clientPrev
                    }

                    // Set on every run, so a retry after a stale cached "true" counts again.
                    weAccepted = accepted != "true"
                }
                return Transaction.success(mutableData)
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                if (databaseError != null || dataSnapshot == null || dataSnapshot.value == null) {
                    Shared.currentClient = clientBeforeAccept
                    callback(context.getString(R.string.Failed_to_accept_the_driver_Please_try_again_code_XXX, 266))
                } else {
                    val clientNew = dataSnapshot.getValue(Client::class.java)
                    // Accepted by another driver or an earlier run is a failure too (265).
                    if (clientNew != null && clientNew.accepted == "true" && weAccepted) {
                        // outside taxi mode a single seat is taken
                        var sDiff = 1
                        // In taxi mode seats taken is total minus free, e.g. 4 total with 1 free
                        // gives 3; if either is null, 1 is kept.
                        if (inTaxiMode) {
                            val seats = byUidDriver.driver.seatsNumber()
                            val seatsTotal = seats[0]
                            val seatsFree = seats[1]
                            if (seatsTotal != null && seatsFree != null) {
                                sDiff = seatsTotal - seatsFree
                            }
                        }
                        // The client state is published only after the seat update finishes.
                        Driver.updateSeats(context, byUidDriver.uid, sDiff) { error ->
                            if (error != null) { // we failed to write/update the value into DB
                                Shared.currentClient = clientBeforeAccept
                            } else {
                                Shared.currentClient = clientNew
                                val driver = Shared.currentClient.driver
                                val price = Shared.currentClient.cost
                                Driver.updateRideFare(driver, price)
                            }
                            callback(error)
                        }
                    } else {
                        Shared.currentClient = clientBeforeAccept
                        callback(context.getString(R.string.Failed_to_accept_the_driver_Please_try_again_code_XXX, 265))
                    }
                }
            }
        })
    }

    fun accepted() = accepted == "true"
    fun canceled() = accepted == "canceled"

    /**
     * Taxi mode counts as SR only when a date is set.
     */
    fun inSRMode() = (onlyme == "sr" || (onlyme == "taxi" && date != ""))
    fun inOnlymeMode() = onlyme == "yes"
}
