// Stand-in for Firebase Authentication (not served here): a plain in-memory sign-in, by phone code
// (see PhoneAuthProvider) or anonymous; a phone number keeps its uid for the whole process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    /** Keeps a signed-in anonymous user; any other user is replaced by a new anonymous one. */
    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(newUid(), null, true)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val phone = (credential as? PhoneAuthCredential)?.let { PhoneAuthProvider.phoneFor(it) }
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                "The sms verification code used to create the phone auth credential is invalid."))
        val user = FirebaseUser(uidOf(phone), phone, false)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()
        private val phoneUids = HashMap<String, String>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Test hook: the uid that this phone number signs in with (made now if it has none yet). */
        @JvmStatic
        @Synchronized
        fun uidOf(phone: String): String = phoneUids.getOrPut(phone) { newUid() }

        /** Test hook: signs out and forgets every phone number's uid and every sent code. */
        @JvmStatic
        @Synchronized
        fun reset() {
            instance.signOut()
            phoneUids.clear()
            PhoneAuthProvider.forget()
        }

        private fun newUid() = UUID.randomUUID().toString().replace("-", "").substring(0, 28)
    }
}

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String?, val isAnonymous: Boolean)

class AuthResult internal constructor(val user: FirebaseUser?)

abstract class AuthCredential

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String?) : AuthCredential()

open class FirebaseAuthException(val errorCode: String, detailMessage: String) : FirebaseException(detailMessage)

class FirebaseAuthInvalidCredentialsException(errorCode: String, detailMessage: String) : FirebaseAuthException(errorCode, detailMessage)
