/*
 * Keeps the kilometer-or-offer radio choice in a shared flag and updates the dialog to match it.
 * Choosing kilometer sets the flag true, bolds that button, hides the fare field and shows the
 * kilometer message. Choosing offer does the reverse and shows the fare field again. Any other
 * checked id only shows an error toast and leaves the flag and the views unchanged. The confirm
 * and back listeners read the flag at click time, so they see whatever this listener last wrote.
 */
package io.gallafen.android.client.views

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatRadioButton
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import io.gallafen.android.client.R

import kotlin.jvm.internal.Ref

internal class KmOfferRadioCheckedListener(val kilometerIsSelected:Ref.BooleanRef, val viewRef: Ref.ObjectRef<View>, val context: Context) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {

        // checkedId is the id of the newly checked button.
        when (checkedId) {

            R.id.fare_view_km_offer_msg_kilometer ->{

                kilometerIsSelected.element = true
                // Every lookup uses !!, so the dialog view must be stored in viewRef before the
                // group first fires.
                viewRef.element!!.findViewById<AppCompatRadioButton>(R.id.fare_view_km_offer_msg_kilometer).setTypeface(Typeface.DEFAULT_BOLD)
                viewRef.element!!.findViewById<AppCompatRadioButton>(R.id.fare_view_km_offer_msg_offer).setTypeface(Typeface.DEFAULT)
                viewRef.element!!.findViewById<EditText>(R.id.fare_view_km_offer_msg_fare).visibility = View.GONE
                viewRef.element!!.findViewById<TextView>(R.id.fare_view_km_offer_msg).text = context.getString(R.string.Ride_fare_will_be_calculated_based_on_passed_kilometers)
                return

                }

            R.id.fare_view_km_offer_msg_offer -> {

                kilometerIsSelected.element = false
                viewRef.element!!.findViewById<AppCompatRadioButton>(R.id.fare_view_km_offer_msg_offer).setTypeface(Typeface.DEFAULT_BOLD)
                viewRef.element!!.findViewById<AppCompatRadioButton>(R.id.fare_view_km_offer_msg_kilometer).setTypeface(Typeface.DEFAULT)
                viewRef.element!!.findViewById<EditText>(R.id.fare_view_km_offer_msg_fare).visibility = View.VISIBLE
                viewRef.element!!.findViewById<TextView>(R.id.fare_view_km_offer_msg).text = context.getString(R.string.You_will_pay_offered_fare)
                return

            }

            else ->{
                // Reached for any id not matched above, including -1, which RadioGroup passes when
                // the check is cleared.
                Toast.makeText(context,context.getString(R.string.Something_went_wrong),Toast.LENGTH_SHORT).show()
            }

        }
    }
}
