// Stand-in for Firebase phone-number verification (not served here): instead of an SMS it makes a
// random 6-digit code, kept in PhoneAuthProvider.lastCode for a run to read, and calls onCodeSent.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks) {
        val main = Handler(Looper.getMainLooper())
        if (!Regex("\\+[1-9][0-9]{6,14}").matches(phoneNumber)) {
            val e = FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                "The format of the phone number provided is incorrect.")
            main.post { callbacks.onVerificationFailed(e) }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1000000))
        synchronized(sent) { sent[verificationId] = phoneNumber to code }
        lastCode = code
        main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential?)
        abstract fun onVerificationFailed(exception: FirebaseException?)
        open fun onCodeSent(verificationId: String?, token: ForceResendingToken?) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        private val instance = PhoneAuthProvider()
        private val random = SecureRandom()
        private val sent = HashMap<String, Pair<String, String>>() // verification id -> (phone, code)

        /** Test hook: the code "sent" by the latest verifyPhoneNumber. */
        @Volatile
        @JvmField
        var lastCode: String? = null

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        /** The phone number the credential proves, or null for an unknown id or a wrong code. */
        internal fun phoneFor(credential: PhoneAuthCredential): String? = synchronized(sent) {
            sent[credential.verificationId]?.takeIf { it.second == credential.smsCode }?.first
        }

        internal fun forget() {
            synchronized(sent) { sent.clear() }
            lastCode = null
        }
    }
}
