// Stand-in for redmadrobot input-mask's MaskedTextChangedListener (not served here): formats an
// EditText's text with a mask as it is typed and hands on the extracted value and whether every
// slot is filled.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy
import com.redmadrobot.inputmask.helper.Mask

open class MaskedTextChangedListener(
    val primaryFormat: String,
    val affineFormats: List<String>,
    val affinityCalculationStrategy: AffinityCalculationStrategy,
    val autocomplete: Boolean,
    private val field: EditText,
    var listener: TextWatcher?,
    var valueListener: ValueListener?
) : TextWatcher, View.OnFocusChangeListener {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String)
    }

    private val primaryMask = Mask(primaryFormat)
    private val affineMasks = affineFormats.map { Mask(it) }
    private var afterText = ""
    private var deleting = false

    fun placeholder(): String = primaryMask.placeholder()

    // The primary mask wins a tie.
    private fun pickMask(text: String): Mask {
        // The affinityCalculationStrategy given to the constructor is ignored here, and each mask
        // is scored by the affinity its own apply returns; the library instead scores each mask
        // with the chosen strategy.
        var best = primaryMask
        var bestAffinity = primaryMask.apply(text, false).affinity
        for (mask in affineMasks) {
            val affinity = mask.apply(text, false).affinity
            if (affinity > bestAffinity) {
                best = mask
                bestAffinity = affinity
            }
        }
        return best
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        listener?.beforeTextChanged(s, start, count, after)
        deleting = after < count
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val text = s?.toString() ?: ""
        val result = pickMask(text).apply(text, autocomplete && !deleting)
        afterText = result.formattedText
        listener?.onTextChanged(s, start, before, count)
        valueListener?.onTextChanged(result.complete, result.extractedValue, result.formattedText)
    }

    override fun afterTextChanged(edit: Editable?) {
        if (edit == null) return
        field.removeTextChangedListener(this)
        if (edit.toString() != afterText) {
            edit.replace(0, edit.length, afterText)
        }
        // Here the caret always goes to the end of the text, unlike the library, which places it
        // at the caret position computed by its mask result, so an edit in the middle keeps the
        // cursor there.
        field.setSelection(edit.length)
        field.addTextChangedListener(this)
        listener?.afterTextChanged(edit)
    }

    // With autocomplete, focusing the empty field shows the mask's leading literals ("+374 (").
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (autocomplete && hasFocus && field.text.isEmpty()) {
            val result = pickMask("").apply("", true)
            field.setText(result.formattedText)
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun installOn(
            editText: EditText,
            primaryFormat: String,
            affineFormats: List<String> = emptyList(),
            affinityCalculationStrategy: AffinityCalculationStrategy = AffinityCalculationStrategy.WHOLE_STRING,
            valueListener: ValueListener? = null
        ): MaskedTextChangedListener {
            val maskedListener = MaskedTextChangedListener(
                primaryFormat, affineFormats, affinityCalculationStrategy, true, editText, null, valueListener)
            editText.addTextChangedListener(maskedListener)
            editText.onFocusChangeListener = maskedListener
            return maskedListener
        }
    }
}
