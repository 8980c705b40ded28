/*
 * Tests how the splash screen chooses between opening the map and offering register, login and
 * language, and defines helpers that the other test files share. showingDialog, dialogText and
 * clickInDialog work on whichever dialog is on top, and signIn walks the phone sign-in flow so
 * that a user is left signed in. The tests cover the allowLogin flag together with a signed-in
 * user, a missing Play services package, an offline start, choosing and storing a language, locale
 * fallback, and which network transports count as connected. launch returns the controller so that
 * a test can fetch the activity again after it is recreated.
 */
package io.gallafen.android.client

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.activities.SplashScreenActivity
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.registration.LoginActivity
import io.gallafen.android.client.registration.PhoneRegistrationActivity
import io.gallafen.android.client.utils.SHARED_PREFERENCES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The latest dialog that is still showing, or null. */
internal fun showingDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/**
 * The !! fails the test when no dialog is showing.
 */
internal fun dialogText(id: Int): String = showingDialog()!!.findViewById<TextView>(id).text.toString()

internal fun clickInDialog(id: Int) {
    showingDialog()!!.findViewById<View>(id).performClick()
    // Idles after the click so tests can assert on its effects right away.
    Device.idle()
}

/** Signs in with phone as the verification screen does: a "sent" code, then that code. */
internal fun signIn(phone: String) {
    // A bare activity that is never created only fills the activity argument of verifyPhoneNumber.
    val activity = Robolectric.buildActivity(android.app.Activity::class.java).get()
    PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, java.util.concurrent.TimeUnit.SECONDS, activity,
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: com.google.firebase.auth.PhoneAuthCredential?) {}
            override fun onVerificationFailed(exception: com.google.firebase.FirebaseException?) {}
            override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                // Signs in with the sent verification id and lastCode, the code this sign-in
                // accepts.
                FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId!!, PhoneAuthProvider.lastCode!!))
            }
        })
    Device.idle(2)
}

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FirebaseAuth.reset()
        FirebaseDatabase.reset()
        Device.prepare()
    }

    @After
    fun restoreLocale() = Locale.setDefault(Locale.US) // the app sets the JVM's default locale

    private fun launch() = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().also { Device.idle() }

    @Test
    fun withoutSessionSplashOffersRegisterLoginAndLanguage() {
        val splash = launch().get()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.register).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.lang).visibility)
        assertFalse(splash.isFinishing)

        splash.findViewById<Button>(R.id.register).performClick()
        assertEquals(PhoneRegistrationActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        splash.findViewById<Button>(R.id.have_account).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        splash.findViewById<Button>(R.id.lang).performClick()
        // The language dialog lists three choices.
        assertEquals(3, (showingDialog() as AlertDialog).listView.count)
    }

    @Test
    fun onlyASignedInUserAllowedToLogInGoesStraightToTheMap() {
        // allowLogin lives in the PREFS file; the three launches below vary it along with the
        // signed-in user.
        val prefs = app.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        // allowed, but nobody signed in
        prefs.edit().putBoolean("allowLogin", true).commit()
        launch().get().let { assertNull(shadowOf(it).nextStartedActivity); assertFalse(it.isFinishing) }
        // signed in, not (yet) allowed
        signIn("+37499111222")
        prefs.edit().putBoolean("allowLogin", false).commit()
        launch().get().let { assertNull(shadowOf(it).nextStartedActivity); assertFalse(it.isFinishing) }
        // both
        prefs.edit().putBoolean("allowLogin", true).commit()
        val splash = launch().get()
        // Only with both a signed-in user and allowLogin true does the splash start the map and
        // finish.
        assertEquals(MapsActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun withoutPlayServicesTheResolveDialogAsksWithRequest2404() {
        // Removing the Play services package makes the splash show a resolve dialog that cannot be
        // cancelled, and register stays hidden.
        shadowOf(app.packageManager).deletePackage("com.google.android.gms")
        val splash = launch().get()
        val dialog = showingDialog() as android.app.AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.register).visibility)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle()
        // The positive button starts an activity for result with request code 2404, whose data
        // names the removed package, and no toast is shown.
        val started = shadowOf(splash).nextStartedActivityForResult
        assertEquals(2404, started.requestCode)
        assertTrue(started.intent.data.toString().contains("com.google.android.gms"))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineStartOffersTryAgainUntilOnlineOrClosesTheApp() {
        Device.connect(false)
        val splash = launch().get()
        assertEquals(app.getString(R.string.Please_check_your_internet_connection_and_try_again),
            dialogText(R.id.alert_close_app_try_again_title_tv))
        // Trying again while still offline brings the dialog back; once connected, trying again
        // dismisses it and shows the buttons.
        clickInDialog(R.id.alert_close_app_try_again_try_again_btn)
        assertTrue(showingDialog() != null) // still offline: asked again
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.register).visibility)
        Device.connect(true)
        clickInDialog(R.id.alert_close_app_try_again_try_again_btn)
        assertNull(showingDialog())
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.register).visibility)

        Device.connect(false)
        val second = launch().get()
        // A second offline launch that is closed from the dialog finishes the splash.
        clickInDialog(R.id.alert_close_app_try_again_close_app_btn)
        assertTrue(second.isFinishing)
    }

    @Test
    fun languageChosenOnTheSplashIsStoredAndTheScreenShowsIt() {
        val controller = launch()
        controller.get().findViewById<Button>(R.id.lang).performClick()
        val list = (showingDialog() as AlertDialog).listView
        assertEquals(2, list.checkedItemPosition) // English is the current one
        shadowOf(list).performItemClick(1) // Русский
        // Choosing Russian stores ru, recreates the screen with Russian texts and switches the
        // resources' locale.
        Device.idle()
        assertEquals("ru", app.getSharedPreferences("local_variables", 0).getString(Globals.MY_LANG, null))
        assertEquals("РЕГИСТРАЦИЯ", controller.get().findViewById<Button>(R.id.register).text.toString())
        assertEquals("ru", app.resources.configuration.locale.language)
    }

    @Test
    fun localeIsTheStoredChoiceElseTheDeviceLanguageIfSupportedElseEnglish() {
        // With nothing stored, a supported device language is used as is, and an unsupported one
        // such as de falls back to en.
        RuntimeEnvironment.setQualifiers("hy")
        assertEquals("hy", SHARED_PREFERENCES.getLocale(app))
        RuntimeEnvironment.setQualifiers("de")
        assertEquals("en", SHARED_PREFERENCES.getLocale(app))
        RuntimeEnvironment.setQualifiers("ru")
        assertEquals("ru", SHARED_PREFERENCES.getLocale(app))
        // A stored en now overrides the device's ru.
        SHARED_PREFERENCES.saveIntoDeviceStorage(app, hashMapOf(Globals.MY_LANG to "en"))
        assertEquals("en", SHARED_PREFERENCES.getLocale(app))
        // the splash applies the stored choice over the device language
        assertEquals("REGISTER", launch().get().findViewById<Button>(R.id.register).text.toString())
    }

    @Test
    fun onlyCellularOrWifiCountAsConnected() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the current active network only the given transport, or none, then asks the app.
        fun with(transport: Int?): Boolean {
            val caps = ShadowNetworkCapabilities.newInstance()
            if (transport != null) shadowOf(caps).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            return Network.isNetworkConnected(app)
        }
        assertTrue(with(NetworkCapabilities.TRANSPORT_WIFI))
        assertTrue(with(NetworkCapabilities.TRANSPORT_CELLULAR))
        // Ethernet and a network without transports both count as offline, and so does a null
        // context.
        assertFalse(with(NetworkCapabilities.TRANSPORT_ETHERNET))
        assertFalse(with(null))
        assertFalse(Network.isNetworkConnected(null))
        with(NetworkCapabilities.TRANSPORT_WIFI)
        // Wi-Fi capabilities are still in place, so only the missing active network makes this
        // false.
        shadowOf(cm).setActiveNetworkInfo(null) // no active network
        assertFalse(Network.isNetworkConnected(app))
    }
}
