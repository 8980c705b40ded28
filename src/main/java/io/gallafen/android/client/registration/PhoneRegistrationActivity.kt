/*
 * Collects a phone number through an input mask. When the register button is pressed it prefixes
 * the number with Globals.PHONE_PREFIX_374, validates it and opens PhoneVerificationActivity.
 * Unlike LoginActivity, the intent carries only the phone extra, with no fromLoginActivity flag.
 * The mask listener is the only writer of exValue, and the click handler only reads it.
 */
package io.gallafen.android.client.registration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy

import io.gallafen.android.client.R
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import io.gallafen.android.client.views.Alert

class PhoneRegistrationActivity : AppCompatActivity() {
    private lateinit var mContext: Context
    private var registerBy: Long? = null
    /**
     * Holds the digits the mask extracts. It stays empty until the field first changes, so an
     * early click checks the prefix alone.
     */
    private var exValue: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        SHARED_PREFERENCES.loadLocale(mContext, getApplicationContext())
        setContentView(R.layout.activity_phone_registration)
        findViewById<Button>(R.id.register).setOnClickListener {
            // The prefix is added here, not by the mask. The mask's leading +374 sits outside its
            // brackets, so it is literal text and is left out of exValue.
            var phoneValue = Globals.PHONE_PREFIX_374 + exValue
            if(validPhone(phoneValue))
            {
                var intent = Intent(mContext, PhoneVerificationActivity::class.java)
                intent.putExtra("phone", phoneValue)
                startActivity(intent)
            }
        }
        setupPhoneMask()
    }

    private fun setupPhoneMask(){
        val affinityCalculationStrategy = AffinityCalculationStrategy.WHOLE_STRING
        // Eight digit slots in four groups of two; once all are filled, the listener reports
        // maskFilled.
        val primaryFormat = "+374 ([00]) [00]-[00]-[00]"
        val primaryFormats: MutableList<String> = ArrayList()
        primaryFormats.add(primaryFormat)
        var listener = MaskedTextChangedListener.installOn(
            findViewById<EditText>(R.id.phone),
            primaryFormat, primaryFormats,
            affinityCalculationStrategy,
            object: MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                    if (maskFilled)
                        findViewById<ImageView>(R.id.marked).visibility = View.VISIBLE
                    else
                        findViewById<ImageView>(R.id.marked).visibility = View.GONE
                    exValue = extractedValue
                }
            }
        )
        // The hint text is the placeholder the library derives from the mask.
        findViewById<EditText>(R.id.phone).setHint(listener.placeholder())
    }

    /**
     * Returns true only when the number is non-empty, has at least 12 characters and is '+'
     * followed only by digits. Otherwise the first failing check raises one alert. For example,
     * "+3741234567" has 11 characters and gets the too-short alert.
     */
    private fun validPhone(pPhoneValue: String): Boolean{
        if(pPhoneValue.length == 0)
            Alert.alertTitleBtn(mContext, getString(R.string.Phone_number_cannot_be_empty), getString(R.string.OK))
        else if(pPhoneValue.length < 12)
            Alert.alertTitleBtn(mContext, getString(R.string.Phone_number_is_too_short), getString(R.string.OK))
        else if(!pPhoneValue.matches(Regex("^\\+[0-9]+$")))
            Alert.alertTitleBtn(mContext, getString(R.string.Phone_number_must_contain_only_digits), getString(R.string.OK))
        else
            return true

        return false
    }
}
