/*
 * Stores each date the kilometer-or-offer picker reports into the shared Ref that the submit
 * listener formats on click.
 */
package io.gallafen.android.client.views

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker

import java.util.Date

import kotlin.jvm.internal.Ref

internal class KmOROfferDateChangedListener(val customDate: Ref.ObjectRef<Date>) : SingleDateAndTimePicker.OnDateChangedListener {
    /**
     * Both parameters are nullable here, so a null date can be stored in the Ref.
     */
    override fun onDateChanged(displayed: String?, date: Date?) {
        customDate.element = date
    }
}
