/*
 * Reads six parameters from the Firebase Remote Config singleton and passes them to a listener as
 * one map, keyed by the same constants used to read them. The Builder collects the context and the
 * listener; check builds the helper and fetches right away. Nothing here fetches or activates
 * remote values, so the map holds whatever values the Remote Config instance currently has.
 */
package io.gallafen.android.client.utils

import android.content.Context

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class SettingsFromDBHelper(
    var context: Context,
    var onSettingsFetchedListener: OnSettingsFetchedListener
) {
    interface OnSettingsFetchedListener {
        /**
         * Receives a new map on each fetch; each value is a String, Boolean, Long or Double,
         * depending on its key.
         */
        fun onSettingsFetchedListener(settings: HashMap<String, Any>)
    }

    /**
     * Reads all values and reports them in one synchronous pass, so the listener has run before
     * fetch returns.
     */
    fun fetch() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val supportPhone = remoteConfig.getString(KEY_SUPPORT_PHONE)
        val forceToLatestVersion = remoteConfig.getBoolean(KEY_FORCE_TO_UPDATE_TO_LATEST_VERSION)
        val forceIsImmediate = remoteConfig.getBoolean(KEY_FORCE_TO_UPDATE_IS_IMMEDIATE)
        val nearDistance = remoteConfig.getLong(KEY_NEAR_TO_DRIVER_DISTANCE_SR)
        val thickness = remoteConfig.getDouble(KEY_THICK_ROUTE_THICKNESS)
        val allowfreeRide = remoteConfig.getBoolean(KEY_ALLOW_FREE_RIDE)

        // The keys reuse the Remote Config parameter names, so a listener looks values up with the
        // KEY_ constants.
        val settings = HashMap<String, Any>()
        settings[KEY_SUPPORT_PHONE] = supportPhone
        settings[KEY_FORCE_TO_UPDATE_TO_LATEST_VERSION] = forceToLatestVersion
        settings[KEY_FORCE_TO_UPDATE_IS_IMMEDIATE] = forceIsImmediate
        settings[KEY_NEAR_TO_DRIVER_DISTANCE_SR] = nearDistance
        settings[KEY_THICK_ROUTE_THICKNESS] = thickness
        settings[KEY_ALLOW_FREE_RIDE] = allowfreeRide

        onSettingsFetchedListener.onSettingsFetchedListener(settings)
    }

    class Builder(var context: Context) {
        /**
         * onUpdateCheck must be called before build or check; otherwise reading this property
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var onSettingsFetchedListener: OnSettingsFetchedListener

        fun onUpdateCheck(onSettingsFetchedListener: OnSettingsFetchedListener): Builder {
            this.onSettingsFetchedListener = onSettingsFetchedListener
            return this
        }

        fun build(): SettingsFromDBHelper {
            return SettingsFromDBHelper(context, onSettingsFetchedListener)
        }

        /**
         * Returns the helper after its listener has already received the settings.
         */
        fun check(): SettingsFromDBHelper {
            val settingsFromDBHelper = build()
            settingsFromDBHelper.fetch()
            return settingsFromDBHelper
        }
    }

    companion object {
        /**
         * Starts the chain with(context).onUpdateCheck(listener).check().
         */
        fun with(context: Context): Builder {
            return Builder(context)
        }

        const val KEY_SUPPORT_PHONE = "supportPhone"

        const val KEY_FORCE_TO_UPDATE_TO_LATEST_VERSION =
            "ClientAPP_ForceToUpdateToLatestVersion"

        const val KEY_FORCE_TO_UPDATE_IS_IMMEDIATE = "ClientAPP_ForceToUpdateIsImmediate"

        const val KEY_NEAR_TO_DRIVER_DISTANCE_SR = "ClientAPP_NearToDriverDistanceSR"

        const val KEY_THICK_ROUTE_THICKNESS = "ClientAPP_ThickRouteThickness"

        const val KEY_ALLOW_FREE_RIDE = "allowFreeRide"
    }
}
