/*
 * Lets a user type a phone number through an input mask and, when the register button is pressed,
 * checks it and opens PhoneVerificationActivity. The mask listener keeps exValue current on every
 * edit. The click handler reads the latest value, puts Globals.PHONE_PREFIX_374 in front and runs
 * validPhone. Only a true result starts the next screen, with the phone and a fromLoginActivity
 * flag set to true.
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

class LoginActivity : AppCompatActivity() {
    /**
     * Set to this activity in onCreate, before any click can reach Alert or the Intent that use
     * it.
     */
    private lateinit var mContext: Context
    /**
     * Holds the unformatted digits from the mask, without its literal characters. It stays empty
     * until the field first changes.
     */
    private var exValue: String = ""


    companion object {
        val TAG: String = "LoginActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        SHARED_PREFERENCES.loadLocale(mContext, getApplicationContext())
        setContentView(R.layout.activity_phone_login)
        findViewById<Button>(R.id.register).setOnClickListener {
            var phoneValue = Globals.PHONE_PREFIX_374 + exValue
            if(validPhone(phoneValue)) {
                var intent = Intent(mContext, PhoneVerificationActivity::class.java)
                intent.putExtra("phone", phoneValue)
                intent.putExtra("fromLoginActivity", true)
                startActivity(intent)
            }
        }
        // The mask is installed after the click listener. A click before any edit therefore
        // validates the prefix alone.
        setupPhoneMask()
    }

    private fun setupPhoneMask(){
        val affinityCalculationStrategy = AffinityCalculationStrategy.WHOLE_STRING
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
                        // maskFilled becomes true once all eight digit slots are filled; the
                        // marked icon is shown then and hidden otherwise.
                        findViewById<ImageView>(R.id.marked).visibility = View.VISIBLE
                    else
                        findViewById<ImageView>(R.id.marked).visibility = View.GONE
                    exValue = extractedValue
                }
            }
        )
        findViewById<EditText>(R.id.phone).setHint(listener.placeholder())
    }

    /**
     * The checks run in order and stop at the first failure, which shows one alert and returns
     * false. For example, "+37412" has 6 characters and fails the length test, while
     * "+37412345678" has 12 and is '+' followed only by digits, so it returns true.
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
