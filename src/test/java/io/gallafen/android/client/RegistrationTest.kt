/*
 * Exercises phone registration and login end to end. The phone screen formats the typed number and
 * opens the verification screen, which checks the entered code, signs in, and then writes or
 * checks the client record before opening the map. phoneScreen types digits into a fresh phone
 * screen and presses the button, verification feeds the intent that screen started into a new
 * verification screen, and enter submits a code. read and putClient reach the database directly to
 * seed a client or inspect what the app wrote. Before every test, setUp calls reset on auth and
 * database and hands the service token-1, so the app has a device token to upload.
 */
package io.gallafen.android.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.registration.LoginActivity
import io.gallafen.android.client.registration.MyFirebaseInstanceService
import io.gallafen.android.client.registration.PhoneRegistrationActivity
import io.gallafen.android.client.registration.PhoneVerificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The PREFS file, where the app keeps allowLogin.
     */
    private val prefs get() = app.getSharedPreferences("PREFS", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        FirebaseAuth.reset()
        FirebaseDatabase.reset()
        Device.prepare()
        // Gives the service a new token directly; the tests later expect token-1 in the client
        // record.
        Robolectric.buildService(MyFirebaseInstanceService::class.java).create().get().onNewToken("token-1")
    }

    private fun <T : Activity> phoneScreen(type: Class<T>, digits: String): T {
        val activity = Robolectric.buildActivity(type).setup().get()
        val field = activity.findViewById<EditText>(R.id.phone)
        field.requestFocus() // the mask shows "+374 (", then the digits are typed one by one
        // Appending one digit at a time lets the mask reformat after every keystroke, as typing
        // would.
        digits.forEach { field.append(it.toString()) }
        activity.findViewById<Button>(R.id.register).performClick()
        Device.idle()
        return activity
    }

    /** The verification screen as the phone screen opens it, after the code was "sent". */
    private fun verification(digits: String, login: Boolean): PhoneVerificationActivity {
        val from = phoneScreen(if (login) LoginActivity::class.java else PhoneRegistrationActivity::class.java, digits)
        // The intent the phone screen started carries phone and fromLoginActivity, so the
        // verification screen gets exactly what the app passes.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(PhoneVerificationActivity::class.java, intent).setup().get().also { Device.idle() }
    }

    private fun enter(screen: PhoneVerificationActivity, code: String) {
        screen.findViewById<EditText>(R.id.code_et).setText(code)
        screen.findViewById<Button>(R.id.next_btn).performClick()
        Device.idle()
    }

    private fun read(path: String): Any? {
        var value: Any? = null
        // The listener stores into a local that is returned after idling; it stays null if the
        // node is missing.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue(Any::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        Device.idle(1)
        return value
    }

    private fun putClient(phone: String): String {
        // uidOf gives the uid that a sign-in with this phone ends up with, as the registration
        // test asserts, so the seeded record is the one the login looks up.
        val uid = FirebaseAuth.uidOf(phone)
        FirebaseDatabase.getInstance().getReference("clients/$uid").setValue(mapOf("phone" to phone, "accepted" to "false"))
        return uid
    }

    @Test
    fun registerScreenMasksTheNumberAndOpensVerification() {
        val screen = phoneScreen(PhoneRegistrationActivity::class.java, "99123456")
        // Eight digits fill the mask: 99123456 shows as +374 (99) 12-34-56 and is passed on as
        // +37499123456.
        assertEquals("+374 (99) 12-34-56", screen.findViewById<EditText>(R.id.phone).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.marked).visibility)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(PhoneVerificationActivity::class.java.name, intent.component!!.className)
        assertEquals("+37499123456", intent.getStringExtra("phone"))
        assertFalse(intent.getBooleanExtra("fromLoginActivity", false))
    }

    @Test
    fun loginScreenOpensVerificationFlaggedAsLogin() {
        val screen = phoneScreen(LoginActivity::class.java, "77654321")
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(PhoneVerificationActivity::class.java.name, intent.component!!.className)
        assertEquals("+37477654321", intent.getStringExtra("phone"))
        assertTrue(intent.getBooleanExtra("fromLoginActivity", false))
    }

    @Test
    fun anIncompleteNumberIsRefusedAsTooShort() {
        val tooShort = app.getString(R.string.Phone_number_is_too_short)
        for (type in listOf(PhoneRegistrationActivity::class.java, LoginActivity::class.java)) {
            // An empty field and seven digits are both refused. The error dialog is dismissed
            // before the next case so that dialogText reads the new one.
            for (digits in listOf("", "9912345")) {
                val screen = phoneScreen(type, digits)
                assertEquals(View.GONE, screen.findViewById<View>(R.id.marked).visibility)
                assertEquals(tooShort, dialogText(R.id.alert_title_tv))
                assertNull(shadowOf(screen).nextStartedActivity)
                clickInDialog(R.id.alert_title_btn)
            }
        }
    }

    @Test
    fun registrationWithTheSentCodeSavesTheClientAndOpensTheMap() {
        val screen = verification("99123456", login = false)
        assertEquals(app.getString(R.string.Enter_the_6_digit_code_we_sent_to_the_XXX_number, "+37499123456"),
            screen.findViewById<TextView>(R.id.label).text.toString())
        // lastCode is the code the sign-in accepts in these tests.
        enter(screen, PhoneAuthProvider.lastCode!!)

        val uid = FirebaseAuth.getInstance().uid!!
        assertEquals(FirebaseAuth.uidOf("+37499123456"), uid)
        val client = read("clients/$uid") as Map<*, *>
        assertEquals("+37499123456", client["phone"])
        assertEquals("token-1", client["device_token"])
        assertTrue(prefs.getBoolean("allowLogin", false))
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(MapsActivity::class.java.name, intent.component!!.className)
        // The map opens with the task cleared, so Back cannot return to the registration screens.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun loginWithAKnownNumberStoresItsIdAndTokenAndOpensTheMap() {
        val uid = putClient("+37477654321")
        val screen = verification("77654321", login = true)
        enter(screen, PhoneAuthProvider.lastCode!!)

        assertEquals(uid, read("clients/$uid/id"))
        assertEquals("token-1", read("clients/$uid/device_token"))
        // Login adds id and device_token but leaves the existing accepted value unchanged.
        assertEquals("false", read("clients/$uid/accepted"))
        assertTrue(prefs.getBoolean("allowLogin", false))
        assertEquals(MapsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    /** A token upload that fails after login (the user was signed out meanwhile) opens no map. */
    @Test
    fun loginWhoseTokenUploadFailsStaysOnTheMessage() {
        val uid = putClient("+37477654321")
        val screen = verification("77654321", login = true)
        // Signs out as soon as login writes the client id, so the token write that follows fails.
        FirebaseDatabase.getInstance().getReference("clients/$uid/id").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { if (snapshot.exists()) FirebaseAuth.getInstance().signOut() }
            override fun onCancelled(error: DatabaseError) {}
        })
        enter(screen, PhoneAuthProvider.lastCode!!)

        // The failure shows the message with code 624, and the screen stays open until that dialog
        // is dismissed.
        assertEquals(app.getString(R.string.Something_went_wrong_code_XXX, 624), dialogText(R.id.alert_title_tv))
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
        clickInDialog(R.id.alert_title_btn)
        assertTrue(screen.isFinishing)
    }

    /** Saving a client with nobody signed in writes nothing, so the other clients stay. */
    @Test
    fun savingWithoutAUserKeepsTheClients() {
        val uid = putClient("+37499999999")
        var saved: Boolean? = null
        // Nobody is signed in here, so the save reports false.
        Network.saveUserIntoDB(app, Client(phone = "+37477654321")) { saved = it }
        Device.idle(2)
        assertEquals(false, saved)
        // The whole clients node still holds just the seeded client.
        assertEquals(mapOf(uid to mapOf("phone" to "+37499999999", "accepted" to "false")), read("clients"))
    }

    @Test
    fun loginWithAnUnknownNumberSignsOutWithAMessage() {
        putClient("+37499999999")
        val screen = verification("77654321", login = true)
        enter(screen, PhoneAuthProvider.lastCode!!)

        assertNull(FirebaseAuth.getInstance().currentUser)
        // Read with a default of true, so false proves the app wrote it.
        assertFalse(prefs.getBoolean("allowLogin", true))
        assertEquals(app.getString(R.string.There_is_no_registered_account_with_XXX_phone_number_Check_your_phone_number, "+37477654321"),
            dialogText(R.id.alert_title_tv))
        // No record is created under the unknown number's uid.
        assertNull(read("clients/${FirebaseAuth.uidOf("+37477654321")}"))
        clickInDialog(R.id.alert_title_btn)
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun registrationWithATakenNumberSignsOutWithAMessage() {
        val uid = putClient("+37499123456")
        val screen = verification("99123456", login = false)
        enter(screen, PhoneAuthProvider.lastCode!!)

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(app.getString(R.string.Phone_number_XXX_already_taken_try_another_phone_number, "+37499123456"),
            dialogText(R.id.alert_title_tv))
        // The existing client's record is left exactly as seeded.
        assertEquals(mapOf("phone" to "+37499123456", "accepted" to "false"), read("clients/$uid"))
        clickInDialog(R.id.alert_title_btn)
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun codeMustBeSentSixLongAndRight() {
        val screen = verification("99123456", login = false)
        // Clearing codeSent makes the screen behave as if no code had arrived yet.
        screen.codeSent = null
        enter(screen, "123456")
        assertEquals(app.getString(R.string.code_did_not_send_yet_please_wait), dialogText(R.id.alert_title_tv))
        clickInDialog(R.id.alert_title_btn)

        val screen2 = verification("99123456", login = false)
        val code = PhoneAuthProvider.lastCode!!
        // Dropping the first digit leaves five digits, which fails the length check.
        enter(screen2, code.substring(1))
        assertEquals(app.getString(R.string.code_must_be_6_digits_long), dialogText(R.id.alert_title_tv))
        clickInDialog(R.id.alert_title_btn)
        // Shifting the code left and appending its last digit plus one, mod 10, keeps six digits
        // but can never equal the code; for example, 123456 becomes 234567.
        enter(screen2, code.substring(1) + ((code.last() - '0' + 1) % 10))
        assertEquals(app.getString(R.string.incorrect_verification_code), dialogText(R.id.alert_title_tv))
        // After a wrong code the progress indicator is hidden again, nobody is signed in and
        // nothing has been written.
        assertEquals(View.INVISIBLE, screen2.findViewById<View>(R.id.indicator).visibility)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(read("clients"))
        // A full minute later, the option to request a new code has appeared.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, screen2.findViewById<View>(R.id.new_one_layout).visibility)
    }

    @Test
    fun after59SecondsANewCodeCanBeRequested() {
        val screen = verification("77654321", login = true)
        val main = shadowOf(android.os.Looper.getMainLooper())
        // At 58.5 s the countdown still shows two-digit seconds and the new-code option is hidden;
        // one more second passes the 59 s mark and swaps them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(58_500))
        main.idle()
        assertTrue(Regex("0[0-9]").matches(screen.findViewById<TextView>(R.id.countdown_tv).text)) // seconds, padded
        assertEquals(View.GONE, screen.findViewById<View>(R.id.new_one_layout).visibility)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        main.idle()
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.countdown_tv).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.new_one_layout).visibility)

        // Requesting a new code restarts the verification screen with the same phone and login
        // flag and finishes this one.
        screen.findViewById<TextView>(R.id.request_new_code_et).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(PhoneVerificationActivity::class.java.name, intent.component!!.className)
        assertEquals("+37477654321", intent.getStringExtra("phone"))
        assertTrue(intent.getBooleanExtra("fromLoginActivity", false))
        assertTrue(screen.isFinishing)
    }
}
