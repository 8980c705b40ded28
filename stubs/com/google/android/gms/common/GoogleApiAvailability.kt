// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): the real check
// needs the Play services app and its signature, which no run here has; this one answers from
// whether a package com.google.android.gms is installed.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    fun isUserResolvableError(errorCode: Int): Boolean = errorCode == ConnectionResult.SERVICE_MISSING ||
            errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
            errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_INVALID

    /** A dialog whose button opens the Play services page of the store, for the given request code. */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog {
        val message = when (errorCode) {
            ConnectionResult.SERVICE_MISSING -> "This app won't run without Google Play services, which are missing from your phone."
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "This app won't run unless you update Google Play services."
            ConnectionResult.SERVICE_DISABLED -> "This app won't run unless you enable Google Play services."
            else -> "There is a problem with Google Play services (code $errorCode)."
        }
        return AlertDialog.Builder(activity)
            .setTitle("Google Play services")
            .setMessage(message)
            .setPositiveButton("Get Google Play services") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$GOOGLE_PLAY_SERVICES_PACKAGE"))
                try {
                    activity.startActivityForResult(intent, requestCode)
                } catch (e: ActivityNotFoundException) {
                }
            }
            .create()
    }

    companion object {
        const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
