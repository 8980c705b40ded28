/*
 * Firebase transaction that folds one score into a rating stored as the string "<average>
 * <count>". Firebase may rerun doTransaction on conflicts, so every read comes from mutableData.
 * Null or malformed values are committed unchanged, and onComplete ignores the outcome.
 */
package io.gallafen.android.client.activities

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import java.util.Locale

class RecalculateDriverRating(private val score: Int) : Transaction.Handler {

    override fun doTransaction(mutableData: MutableData): Transaction.Result {
        val current = mutableData.getValue(String::class.java)
        if (current != null) {
            try {
                val split = current.split(" ").toTypedArray()
                val ratingFromDb = split[0].toDouble()
                val numberOfRatingsFromDb = split[1].toInt()
                // Example: "4.5000 2" with a score of 3 gives (4.5*2+3)/3 = 4.0, which is stored
                // as "4.0000 3".
                val ratingCalculated = (ratingFromDb * numberOfRatingsFromDb + score) / (numberOfRatingsFromDb + 1.0)
                mutableData.value = String.format(Locale.US, "%.4f", ratingCalculated) + " " + (numberOfRatingsFromDb + 1).toString()
            } catch (ignored: Exception) { }
            return Transaction.success(mutableData)
        }
        return Transaction.success(mutableData)
    }

    override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) { }
}
