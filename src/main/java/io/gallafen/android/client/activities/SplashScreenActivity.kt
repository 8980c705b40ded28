/*
 * Entry screen that applies the locale, sets the layout and connects buttons to phone
 * registration, login and a language dialog. On each start it checks Google Play services and,
 * when they are available, passes startApp as the callback to Network.networkConnection. When that
 * callback runs, startApp shows the register and language controls and reads the Firebase current
 * user and the "allowLogin" flag from the private "PREFS" store on a Timer thread. If both are
 * present, it opens MapsActivity and finishes; otherwise the splash stays so the user can
 * register, log in or change language.
 */
package io.gallafen.android.client.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import io.gallafen.android.client.R
import io.gallafen.android.client.errors.getLocalizedDescription
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.registration.LoginActivity
import io.gallafen.android.client.registration.MyFirebaseInstanceService
import io.gallafen.android.client.registration.PhoneRegistrationActivity
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import io.gallafen.android.client.views.Alert

import kotlinx.android.synthetic.main.activity_splash_screen.*

import java.util.Timer
import java.util.TimerTask

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Holds this activity; it is set first in onCreate because the click listeners and the timer
     * task read it later.
     */
    private lateinit var mContext: Context
    /**
     * Written by the timer task from FirebaseAuth and read only inside that task.
     */
    private var firebaseUser: FirebaseUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mContext = this

        SHARED_PREFERENCES.loadLocale(mContext, applicationContext)
        setContentView(R.layout.activity_splash_screen)

        // Each button starts a new activity without finishing this one, so pressing back returns
        // to the splash.
        register.setOnClickListener {
            startActivity(Intent(mContext, PhoneRegistrationActivity::class.java))
        }

        have_account.setOnClickListener {
            val i = Intent(mContext, LoginActivity::class.java)
            startActivity(i)
        }

        lang.setOnClickListener {
            Alert.showChangeLanguageDialog(mContext, applicationContext)
        }

    }

    /**
     * Runs as the network callback from onStart, so it can run again on every start, and each call
     * creates its own Timer. The 1 ms schedule moves the user and preference check onto the
     * Timer's thread.
     */
    private fun startApp() {
        register.visibility = View.VISIBLE
        lang.visibility = View.VISIBLE

        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // The timer runs this once, so its thread ends with it.
                timer.cancel()
                firebaseUser = FirebaseAuth.getInstance().currentUser
                val prefs = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                // A missing key defaults to false, so the splash is not skipped until something
                // stores true, even if Firebase still has a current user.
                val allowLogin = prefs!!.getBoolean("allowLogin", false)

                // a signed-in user who is allowed to log in goes straight to the map
                if (firebaseUser != null && allowLogin) {
                    val i = Intent(mContext, MapsActivity::class.java)
                    startActivity(i)
                    finish()
                }

            }
        }

        timer.schedule(task, 1)
    }

    /**
     * Returns true only when Play services report SUCCESS. A resolvable error shows a
     * non-cancelable dialog with request code 2404 and keeps the screen open. An unresolvable one
     * shows a toast and finishes. Any exception is printed and also gives false, and every false
     * result makes onStart skip the network step.
     */
    private fun checkPlayServices(): Boolean {
        try {
            val googleAPI = GoogleApiAvailability.getInstance()
            val result = googleAPI.isGooglePlayServicesAvailable(this)
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    val dialog = googleAPI.getErrorDialog(this, result, 2404)
                    dialog.setCancelable(false)
                    dialog.show()
                }
                else
                {
                    Toast.makeText(this, R.string.This_device_is_not_supported, Toast.LENGTH_LONG).show()
                    finish()
                }

                return false
            }

            return true
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Runs on each start, including a return from the registration or login screens, so the
     * service check and automatic login are repeated then.
     */
    override fun onStart() {
        super.onStart()
        if (checkPlayServices())
        {
            Network.networkConnection(mContext, {startApp()})
        }

    }

    private fun loginAnonymously()
    {
        FirebaseAuth.getInstance()
                .signInAnonymously()
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@addOnCompleteListener
                    }
                    val token = MyFirebaseInstanceService().getToken(mContext)
                    val user = FirebaseAuth.getInstance().currentUser
                    Log.d("UID", "current user uid = ${user?.uid}, token received = ${token != null}")

                    val i = Intent(mContext, MapsActivity::class.java)
                    startActivity(i)
                    finish()
                }
                .addOnFailureListener { e ->
                    val dsc = e.getLocalizedDescription(this)
                    Alert.alertTitleBtn(mContext, dsc, getString(R.string.OK))
                }
    }

}
