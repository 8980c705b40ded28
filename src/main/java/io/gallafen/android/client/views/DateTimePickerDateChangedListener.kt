/*
 * Stores each date the picker reports into the shared Ref, where the confirm listener later reads
 * and formats it.
 */
package io.gallafen.android.client.views

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker

import java.util.Date

import kotlin.jvm.internal.Ref

internal class DateTimePickerDateChangedListener(
        private val customDate: Ref.ObjectRef<Date>) : SingleDateAndTimePicker.OnDateChangedListener {
    override fun onDateChanged(displayed: String, date: Date) {
        customDate.element = date
    }
}
