/*
 * Turns an exception into a localized message for the user. Firebase auth exceptions are matched
 * by their error code, and network exceptions that carry a message get a connectivity hint.
 * Everything else gets the generic unknown-error string.
 */
package io.gallafen.android.client.errors

import android.content.Context

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthException

import io.gallafen.android.client.R

fun Exception.getLocalizedDescription(context: Context) : String {
    // The safe cast gives null for any exception that is not an auth exception, so control moves
    // on to the network check.
    val firError = (this as? FirebaseAuthException)?.errorCode
    if (firError != null) {
        when ( firError ) {
            "ERROR_USER_NOT_FOUND" -> {
                return context.getString(R.string.The_email_is_not_found_Please_use_correct_email)
            }
            "ERROR_USER_DISABLED" -> {
                return context.getString(R.string.Your_account_has_been_disabled_Please_contact_support)
            }
            "ERROR_WRONG_PASSWORD" -> {
                return context.getString(R.string.Your_password_is_wrong_Please_input_correct_password)
            }
            "ERROR_EMAIL_ALREADY_IN_USE" -> {
                return context.getString(R.string.The_email_is_already_in_use_with_another_account)
            }
            "ERROR_INVALID_EMAIL" -> {
                return context.getString(R.string.Please_enter_a_valid_email)
            }
            "ERROR_WEAK_PASSWORD" -> {
                return context.getString(R.string.Your_password_is_too_weak)
            }
            else -> {
                return context.getString(R.string.Unknown_error_occurred)
            }
        }
    } else if ( (this as? FirebaseNetworkException)?.message != null) {
        return context.getString(R.string.Please_check_your_internet_connection_and_try_again)
    } else {
        return context.getString(R.string.Unknown_error_occurred)
    }
}
