/*
 * Switches the included fare panel between kilometer-based and offered-fare modes when the radio
 * choice changes. It writes the choice into a shared flag, bolds the chosen option, shows or hides
 * the fare field and sets the hint text. The submit and back listeners read the same kind of flag
 * at click time.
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

/**
 * Every view lookup goes through the included layout inside viewRef.element, so that Ref must be
 * set before the first radio change.
 */
internal class KmOROfferCheckedChangeListener(val kilometerIsSelected: Ref.BooleanRef,
                                              private val viewRef: Ref.ObjectRef<View>,
                                              private val context: Context) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            // Kilometer mode: the flag is set to true, the kilometer option is made bold and the
            // offer option plain, the fare field is hidden, and the message says the fare depends
            // on the kilometers driven.
            R.id.fare_view_km_offer_msg_kilometer -> {
                kilometerIsSelected.element = true
                (viewRef.element.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included).findViewById<View>(R
                        .id.fare_view_km_offer_msg_kilometer) as AppCompatRadioButton).typeface = Typeface.DEFAULT_BOLD
                (viewRef.element.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included).findViewById<View>(R
                        .id.fare_view_km_offer_msg_offer) as AppCompatRadioButton).typeface = Typeface.DEFAULT
                (viewRef.element.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included).findViewById<View>(R
                        .id.fare_view_km_offer_msg_fare) as EditText).visibility = View.GONE
                (viewRef.element.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included).findViewById<View>(R
                        .id.fare_view_km_offer_msg) as TextView).text = context.getString(R.string
                    .Ride_fare_will_be_calculated_based_on_passed_kilometers)
            }
            // Offer mode is the mirror case: the flag is set to false, the offer option is made
            // bold, the fare field is shown so a fare can be typed, and the message says the
            // offered fare will be paid.
            R.id.fare_view_km_offer_msg_offer -> {
                kilometerIsSelected.element = false
                (viewRef.element.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included).findViewById<View>(R
                        .id.fare_view_km_offer_msg_offer) as AppCompatRadioButton).typeface = Typeface.DEFAULT_BOLD
                (viewRef.element.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included).findViewById<View>(R
                        .id.fare_view_km_offer_msg_kilometer) as AppCompatRadioButton).typeface = Typeface.DEFAULT
                (viewRef.element.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included).findViewById<View>(R
                        .id.fare_view_km_offer_msg_fare) as EditText).visibility = View.VISIBLE
                (viewRef.element.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included).findViewById<View>(R
                        .id.fare_view_km_offer_msg) as TextView).text = context.getString(R.string.You_will_pay_offered_fare)
            }
            else -> {
                // Any other id leaves the flag and the views unchanged and only shows a short
                // error toast.
                Toast.makeText(context, context.getString(R.string.Something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
