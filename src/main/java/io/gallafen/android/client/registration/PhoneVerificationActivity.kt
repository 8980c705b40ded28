/*
 * Verifies a phone number by SMS through Firebase phone auth, then either logs an existing client
 * in or registers a new one. onCreate reads the phone and the login flag from the intent, starts
 * the resend countdown, wires the buttons and calls sendVerificationCode, whose mCallback stores
 * the verification ID or signs in directly. Both a typed code and automatic verification go
 * through signInWithPhoneAuthCredential, which asks phoneIsFree and then branches: registration
 * continues through performRegister and saveUser, and login continues through updateID and the
 * token upload; both end in MapsActivity. Any mismatch between the flag and the database result
 * signs out and finishes. The "allowLogin" preference in "PREFS" is set to false after sign-in and
 * set to true only on these success paths.
 */
package io.gallafen.android.client.registration

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.gallafen.android.client.R
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import io.gallafen.android.client.utils.Utils
import io.gallafen.android.client.views.Alert

import java.util.concurrent.TimeUnit

class PhoneVerificationActivity : AppCompatActivity() {

    /**
     * Built in onCreate after the phone check. It is cancelled when a sign-in starts and started
     * again after a failed one.
     */
    private lateinit var countDownTimer: CountDownTimer
    private var mAuth: FirebaseAuth? = null
    lateinit var mContext: Context
    /**
     * Verification ID from onCodeSent. It stays null until then, and verifySignInCode refuses to
     * build a credential while it is null.
     */
    var codeSent: String? = null
    var phone: String? = null
    /**
     * Decides which phoneIsFree result counts as success: "taken" when logging in, "free" when
     * registering.
     */
    var fromLoginActivity = false
    /**
     * The timer copies this value when it is constructed in onCreate, so later updates from onTick
     * only feed the display, and start() after a failure runs the full length again.
     */
    private var timeLeftInMills: Long = 59000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this

        //set correct language
        SHARED_PREFERENCES.loadLocale(mContext, applicationContext)

        setContentView(R.layout.activity_phone_verification)

        mAuth = FirebaseAuth.getInstance()
        fromLoginActivity = intent.getBooleanExtra("fromLoginActivity", false)
        phone = intent.getStringExtra("phone")

        // Without a "phone" extra, onCreate returns here, so no timer, click handlers or
        // verification request are set up.
        phone?.let {
            val label: TextView = findViewById(R.id.label)
            label.text = getString(R.string.Enter_the_6_digit_code_we_sent_to_the_XXX_number, it)
        } ?: return

        // Ticks every 1000 ms. When it runs out, the countdown texts are hidden and the layout for
        // requesting a new code is shown.
        countDownTimer = object : CountDownTimer(timeLeftInMills, 1000) {
            override fun onFinish() {
                findViewById<TextView>(R.id.countdown_tv).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.countdown_sms).visibility = View.GONE
                findViewById<LinearLayout>(R.id.new_one_layout).visibility = View.VISIBLE
            }

            override fun onTick(millisUntilFinished: Long) {
                timeLeftInMills = millisUntilFinished
                val sec = (timeLeftInMills / 1000)
                // Pads to two digits. For example, 7900 ms left gives 7 seconds and shows "07",
                // while 42000 shows "42".
                val secStr = if (sec < 10) "" + "0" + sec.toString() else sec.toString()
                findViewById<TextView>(R.id.countdown_tv).text = secStr
            }
        }.start()

        findViewById<Button>(R.id.next_btn).setOnClickListener {
            hideKeyboard()
            verifySignInCode()
        }

        //set trigger to request new code
        findViewById<TextView>(R.id.request_new_code_et).setOnClickListener {
            // A new code is requested by restarting this activity with the same extras, which
            // gives a fresh timer and a fresh verifyPhoneNumber call. finish() removes the old
            // instance.
            val intent = Intent(mContext, PhoneVerificationActivity::class.java)
            intent.putExtra("phone", phone)
            intent.putExtra("fromLoginActivity", fromLoginActivity)
            startActivity(intent)
            finish()
        }

        toBeShownOnLockScreen()

        //send verification message to user's phone
        sendVerificationCode()
    }

    fun hideKeyboard() {
        val view = this.findViewById<View>(android.R.id.content)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The typed code can only be checked against the verification ID from onCodeSent, so the user
     * is asked to wait if it has not arrived.
     */
    private fun verifySignInCode() {
        if (codeSent == null) {
            Alert.alertTitleBtn(mContext, getString(R.string.code_did_not_send_yet_please_wait), getString(R.string.OK))
            return
        }

        val input = findViewById<EditText>(R.id.code_et).text.toString()
        // Only the length is checked here, so any six characters build a credential.
        if (input.isNotEmpty() && input.length == 6) {
            val credential = PhoneAuthProvider.getCredential(codeSent!!, input)
            this.signInWithPhoneAuthCredential(credential)
        } else {
            Alert.alertTitleBtn(mContext, getString(R.string.code_must_be_6_digits_long), getString(R.string.OK))
        }
    }

    /**
     * Reached from the Next button and from onVerificationCompleted, so it must handle both typed
     * and automatically obtained credentials.
     */
    internal fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // Stops the countdown so the new-code layout cannot appear while sign-in is pending.
        countDownTimer.cancel()
        findViewById<ProgressBar>(R.id.indicator).visibility = View.VISIBLE
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val sharedPreferences = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                // Cleared on every successful sign-in. Only the successful end of the login or
                // registration path sets it back to true.
                sharedPreferences.edit().putBoolean("allowLogin", false).apply()

                phoneIsFree(phone!!) { free ->
                    if (free) {
                        // The phone is free but the user came to log in, so the fresh Firebase
                        // session is dropped.
                        if (fromLoginActivity) {
                            FirebaseAuth.getInstance().signOut()
                            Alert.alertTitleBtn(mContext, mContext.getString(R.string.There_is_no_registered_account_with_XXX_phone_number_Check_your_phone_number, phone!!), getString(R.string.OK), handlerFunc0Arg = { finish() })
                        } else {
                            findViewById<Button>(R.id.next_btn).isEnabled = false
                            findViewById<ProgressBar>(R.id.indicator).visibility = View.VISIBLE
                            performRegister()
                        }
                    } else if (fromLoginActivity) {
                        // The phone belongs to a client and the user is logging in, so the uid is
                        // written, then the device token is uploaded before the map opens.
                        updateID { error ->
                            error?.let {
                                Alert.alertTitleMsg(mContext, mContext.getString(R.string.Critical_Issue), mContext.getString(R.string.Please_restart_the_app_and_login_again_code_XXX, 373), callback = Utils::closeApp)
                            } ?: run {
                                val sharedPreferences = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                                sharedPreferences.edit().putBoolean("allowLogin", true).apply()
                                // MapsActivity is started only once the token is uploaded.
                                Network.uploadDeviceToken(mContext) { errMsg ->
                                    errMsg?.let {
                                        FirebaseAuth.getInstance().signOut()
                                        Alert.alertTitleBtn(mContext, it, getString(R.string.OK), handlerFunc0Arg = { finish() })
                                    } ?: run {
                                        val intent = Intent(mContext, MapsActivity::class.java)
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                            }
                        }
                    } else {
                        // The phone is taken but the user came to register, so the session is
                        // dropped and the activity closes after the alert.
                        FirebaseAuth.getInstance().signOut()
                        Alert.alertTitleBtn(mContext, mContext.getString(R.string.Phone_number_XXX_already_taken_try_another_phone_number, phone!!), getString(R.string.OK), handlerFunc0Arg = { finish() })
                    }
                }
            } else {
                // The alert depends on the exception type, and the spinner is hidden.
                showInfoToUser(task)
                // The countdown starts again, so a new code can still be requested.
                countDownTimer.start()
            }
        }
    }

    /**
     * An invalid credential, such as a wrong code, gets a specific message. Every other failure
     * gets a generic one.
     */
    internal fun showInfoToUser(task: Task<AuthResult>) {
        if (task.exception is FirebaseAuthInvalidCredentialsException) {
            Alert.alertTitleBtn(mContext, getString(R.string.incorrect_verification_code), getString(R.string.OK))
        } else {
            Alert.alertTitleBtn(mContext, getString(R.string.Something_went_wrong), getString(R.string.OK))
        }
        findViewById<ProgressBar>(R.id.indicator).visibility = View.INVISIBLE
    }

    /**
     * The timeout is 60 seconds, and callbacks are bound to this activity. phone is non-null here
     * because onCreate returns earlier when it is missing.
     */
    private fun sendVerificationCode() {
        PhoneAuthProvider
                .getInstance()
                .verifyPhoneNumber(
                        phone!!,
                        60,
                        TimeUnit.SECONDS,
                        this,
                        mCallback
                )
    }

    /**
     * Handles the three outcomes of verifyPhoneNumber: a credential obtained without typing, a
     * failure that closes the activity, and a sent code whose ID enables manual entry.
     */
    var mCallback: PhoneAuthProvider.OnVerificationStateChangedCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(credential: PhoneAuthCredential?) {
            credential?.let {
                signInWithPhoneAuthCredential(it)
            }
        }

        override fun onVerificationFailed(exception: FirebaseException?) {
            Alert.alertTitleBtn(mContext, exception!!.localizedMessage!!, getString(R.string.OK), handlerFunc0Arg = { finish() })
        }

        // Storing the ID is what lets verifySignInCode proceed.
        override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
            super.onCodeSent(verificationId, token)
            codeSent = verificationId
        }
    }

    /**
     * The callback receives true when no client has this phone.
     * limitToFirst(1) is enough because only existence matters.
     */
    internal fun phoneIsFree(phone: String, callback: ((free: Boolean) -> Unit)) {
        // Looks up "clients" by the "phone" child with an exact match. A single value event reads
        // the result once instead of keeping a listener.
        FirebaseDatabase.getInstance()
                .reference
                .child("clients")
                .orderByChild("phone")
                .equalTo(phone)
                .limitToFirst(1)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.exists()) {
                            callback.invoke(false)
                        } else {
                            callback.invoke(true)
                        }
                    }

                    // On a cancelled query the callback is never invoked. Instead the user is
                    // signed out and the activity finishes after the alert.
                    override fun onCancelled(error: DatabaseError) {
                        FirebaseAuth.getInstance().signOut()
                        Alert.alertTitleBtn(mContext, error.message, getString(R.string.OK), handlerFunc0Arg = { finish() })
                    }
                })
    }

    /**
     * Builds and saves a new Client for the signed-in user. When offline or without a current
     * user, it re-enables Next, hides the spinner and lets the user retry by calling itself again
     * or close the app.
     */
    internal fun performRegister() {

        if (Network.isNetworkConnected(mContext)) {

            //get the device token
            val service = MyFirebaseInstanceService()
            // The token from MyFirebaseInstanceService is stored in the new Client.
            val token = service.getToken(mContext)

            val user = FirebaseAuth.getInstance().currentUser
            if (user == null) {
                findViewById<Button>(R.id.next_btn).isEnabled = true
                findViewById<ProgressBar>(R.id.indicator).visibility = View.GONE
                Alert.alertCloseAppTryAgain(mContext, mContext.getString(R.string.Failed_to_register_please_try_again), callback = { tryAgain ->
                    if (tryAgain) {
                        performRegister()
                    } else {
                        Utils.closeApp()
                    }
                })
            } else {
                val uid = user.uid
                Log.d(TAG, "Successfully created user with uid: $uid")

                // The arguments are positional and must match Client's constructor. Only phone,
                // token and uid come from this flow; the rest are fixed starting values.
                val newClient = Client(
                        40.177577,
                        44.512596,
                        40.177577,
                        44.512596,
                        100, //width
                        "canceled", //lastOrderStage
                        "", //deliveryId
                        phone!!, //phone
                        "no", //language
                        "00.00.19 00:00", //timeSpam
                        token,
                        "", "",
                        uid
                )
                saveUser(newClient)
            }
        } else {
            findViewById<Button>(R.id.next_btn).isEnabled = true
            findViewById<ProgressBar>(R.id.indicator).visibility = View.GONE
            Alert.alertCloseAppTryAgain(mContext, mContext.getString(R.string.Please_check_your_internet_connection_and_try_again), callback = { tryAgain ->
                if (tryAgain)
                    performRegister()
                else
                    Utils.closeApp()
            })
        }
    }

    /**
     * Only after the database save succeeds is login allowed. CLEAR_TASK with NEW_TASK starts
     * MapsActivity in an emptied task, which also removes this activity without a finish() call.
     */
    private fun saveUser(client: Client) {
        Network.saveUserIntoDB(mContext, client) { success: Boolean ->
            if (success) {
                val sharedPreferences = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                sharedPreferences.edit().putBoolean("allowLogin", true).apply()

                val intent = Intent(this, MapsActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                // A failed save offers no retry; the alert's callback closes the app.
                Alert.alertCloseApp(mContext, getString(R.string.Critical_issue_Please_restart_the_app_and_try_again_code_XXX, 1088), callback = Utils::closeApp)
            }
        }
    }

    /**
     * Writes "id" = uid for the current user through Network.saveValueIntoDB and passes back its
     * error string, or null on success. With no current user, the callback is never called.
     */
    internal fun updateID(callback: (err: String?) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        user?.let {
            it.uid?.let { uid ->
                val values = HashMap<String, Any>()
                values["id"] = uid

                Network.saveValueIntoDB(mContext, uid, values) { err ->
                    callback(err)
                }
            }
        }
    }

    /**
     * Reapplies the lock-screen flags once the window exists, in addition to the call in onCreate.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        toBeShownOnLockScreen()
    }

    private fun toBeShownOnLockScreen() {
        // Keeps the screen on and asks to dismiss the keyguard so the code can be entered without
        // unlocking first.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        // From API 27 on, activity methods replace the deprecated window flags used in the else
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }

    companion object {
        /**
         * Log tag for the Log.d call in performRegister.
         */
        val TAG = "PhoneVerificationActi"
    }
}
