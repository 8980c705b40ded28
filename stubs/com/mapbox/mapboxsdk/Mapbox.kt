// Stand-in for the Mapbox Maps SDK 9 entry point (the real SDK is a native renderer that cannot load
// on the JVM): keeps the application context and the access token.
package com.mapbox.mapboxsdk

import android.content.Context

class Mapbox private constructor(val context: Context, var token: String?) {

    companion object {
        private var instance: Mapbox? = null

        /** Creates the single instance on first use; later calls only replace the access token. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, accessToken: String?): Mapbox {
            val current = instance
            if (current == null) {
                instance = Mapbox(context.applicationContext ?: context, accessToken)
            } else {
                current.token = accessToken
            }
            return instance!!
        }

        /** Like the real SDK, fails when getInstance has not been called yet. */
        @JvmStatic
        fun getAccessToken(): String? {
            return checkNotNull(instance) { "Mapbox.getInstance(context, accessToken) has not been called" }.token
        }
    }
}
