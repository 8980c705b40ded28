package io.gallafen.android.client.models

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import io.gallafen.android.client.R

data class Driver(var first_name: String,
                  var last_name: String,
                  var date_of_birth: String,
                  var phone: String,
                  var car_mark: String,
                  var car_model: String,
                  var car_color: String,
                  var car_year: Int,
                  var car_number: String,
                  var seats: String, // "<total seats> <free seats>"
                  var loc_latitude: Double,
                  var loc_longitude: Double,
                  var rating: String,
                  var fare: String,
                  var blocked: String,
                  var lat_i: Double,
                  var lon_i: Double,
                  var lat_f: Double,
                  var lon_f: Double,
                  var date: String, // "" if not in scheduled ride mode
                  var sch_fare: Int,
                  var id: String,
                  var trial: Int,
                  var device_token: String,
                  var address_i: String,
                  var address_f: String,
                  var route: String
                  ) {

        /**
         * The no-argument constructor lets Firebase build a Driver from a snapshot; fields absent
         * in the database keep these defaults. The seats default "4 -1" makes hasFreeSeat() false.
         */
        constructor() : this("", "", "", "+37400000000", "", "", "", 1991, "",
                "4 -1", 0.001, 0.0, "3.0 0", "00:00:0 0", "false", 0.0,
                0.0, 0.0, 0.0, "", 0, "", 40000, "", "", "", "")

       /**
        * Checks if current driver is not in scheduled ride mode
        */
       fun inNormalMode(): Boolean {
                return !inSRMode()
        }

        /**
         * Checks if current driver does taxi rides (no final location set)
         */
        fun inTaxiMode(): Boolean {
                // Exact Double equality, so only a stored value of exactly 0.001 in either field
                // counts as taxi mode; any other value, including 0.0, means same-way mode.
                return lat_f == 0.001 || lon_f == 0.001
        }

        /**
         * Checks if current driver must do same way rides
         */
        fun inSameWayMode(): Boolean {
                return !inTaxiMode()
        }

        /**
         * Checks if this driver offers a scheduled ride (a date is set).
         */
        fun inSRMode(): Boolean {
                return date != ""
        }

        /**
         * Checks if present driver has free seats and the free seats value is not -1.
         */
        fun hasFreeSeat(): Boolean {
                val seat = seatsNumber()
                val totalSeats = seat[0]
                val freeSeats = seat[1]

                // Both counts must parse, and free must be below total and not -1. "4 2" gives
                // true, while "4 4" and "4 -1" give false.
                return totalSeats != null && freeSeats != null &&
                        freeSeats < totalSeats && freeSeats != -1
        }

        /**
         * Returns a pair of numbers representing respectively the whole seats
         * and the free seats; entries stay null if `seats` can't be parsed.
         */
        fun seatsNumber(): Array<Int?> {
                val ints = arrayOfNulls<Int>(2)

                try {
                        // The value is split on single spaces and extra tokens are ignored. For
                        // "4", ints[0] is set before splt[1] throws, so only the second entry
                        // stays null. Non-numeric text throws NumberFormatException, which is
                        // swallowed.
                        val splt = seats.split(" ")
                        ints[0] = splt[0].toInt()
                        ints[1] = splt[1].toInt()
                } catch (e: Exception) {
                        // no op
                }
                return ints
        }

        companion object {
                /**
                 * Updates the Driver's `seats` field by incrementing or decrementing it.
                 * @param by amount added to the last number of `seats`
                 */
                fun updateSeats(context: Context, ofDriverUid: String, by: Int, callback: (ErrMsg: String?) -> Unit) {
                        val seatsReference = FirebaseDatabase.getInstance().getReference("/drivers/$ofDriverUid/seats")

                        seatsReference.runTransaction(object : Transaction.Handler {
                                // doTransaction may run more than once, and the first run can see
                                // a locally cached null. Returning success with the data unchanged
                                // lets the server compare against the stored value and rerun the
                                // handler.
                                override fun doTransaction(mutableData: MutableData): Transaction.Result {
                                        val seats = mutableData.getValue(String::class.java)

                                        return if (seats != null) {
                                                try {
                                                        // Only the last space-separated token changes. For
                                                        // "4 2" with by = -1 the result is "4 1"; the other
                                                        // tokens keep their order.
                                                        val freeSeatsIndex = seats.split(" ").toMutableList()
                                                        val freeSeatsNumber = freeSeatsIndex.last()
                                                        freeSeatsIndex.removeAt(freeSeatsIndex.lastIndex)
                                                        freeSeatsIndex.add((freeSeatsNumber.toInt() + by).toString())

                                                        mutableData.value = freeSeatsIndex.joinToString(" ")
                                                } catch (e: Exception) {
                                                        // If the last token isn't an integer, the value is
                                                        // left unchanged and the transaction is aborted.
                                                        callback(context.getString(R.string.Failed_to_execute_request_Please_try_again_code_XXX, 231))
                                                        return Transaction.abort()
                                                }
                                                Transaction.success(mutableData)
                                        } else {
                                                Transaction.success(mutableData)
                                        }
                                }

                                override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                                        // A missing seats node counts as a failure, since the
                                        // snapshot value is null.
                                        if (databaseError != null || dataSnapshot == null || dataSnapshot.value == null) {
                                                callback(context.getString(R.string.Failed_to_save_data_into_database_Please_try_again_code_XXX, 245))
                                        } else if (committed) { // an aborted run has already reported its failure
                                                callback(null)
                                        }
                                }
                        })
                }

               /**
                * Updates the Driver's `fare` field by incrementing or decrementing it.
                * @param by amount added to the last number of `fare`
                */
               fun updateRideFare(ofAcceptedDriverUid: String, by: Int) {
                       val fareReference = FirebaseDatabase.getInstance().getReference("/drivers/$ofAcceptedDriverUid/fare")

                       fareReference.runTransaction(object : Transaction.Handler {
                               override fun doTransaction(mutableData: MutableData): Transaction.Result {
                                       val fare = mutableData.getValue(String::class.java)
                                       if (fare != null) {
                                               try {
                                                       // Same last-token update as seats. With the default
                                                       // "00:00:0 0" and by = 500, the result is "00:00:0
                                                       // 500".
                                                       val fareTokens = fare.split(" ").toMutableList()
                                                       val fareAmount = fareTokens.last()
                                                       fareTokens.removeAt(fareTokens.lastIndex)
                                                       fareTokens.add((fareAmount.toInt() + by).toString())

                                                       mutableData.value = fareTokens.joinToString(" ")
                                               } catch (e: Exception) {
                                                       // no-op
                                               }
                                               return Transaction.success(mutableData)
                                       }
                                       return Transaction.success(mutableData)
                               }

                               // Failures are not reported, so a caller can't tell whether the
                               // fare changed.
                               override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                                       // no-op
                               }
                       })
               }
        }
}
