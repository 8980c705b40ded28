/*
 * Starts the app the way a new process would, with a remote config holding three keys. It then
 * opens the map for a signed-in client and checks MapsActivity.settingsFromDB: the server's values
 * pass through, and the keys it lacks take defaults. The Firebase objects are reset and
 * Device.prepare runs before App.onCreate, so the config is fetched with these server values.
 */
package io.gallafen.android.client

import android.Manifest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.gallafen.android.client.activities.App
import io.gallafen.android.client.activities.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun remoteConfigReachesTheMapWithDefaultsForWhatTheServerLacks() {
        FirebaseAuth.reset()
        FirebaseDatabase.reset()
        FirebaseRemoteConfig.reset()
        FirebaseRemoteConfig.serverValues["supportPhone"] = "+37410000000"
        FirebaseRemoteConfig.serverValues["ClientAPP_NearToDriverDistanceSR"] = 800
        FirebaseRemoteConfig.serverValues["allowFreeRide"] = false
        Device.prepare()
        // the process starts as Android starts it: the Application first
        (RuntimeEnvironment.getApplication() as App).onCreate()
        Device.idle()

        signIn("+37499000001")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Emptied before the map opens, so every value checked below comes from this start.
        MapsActivity.settingsFromDB = HashMap()
        Robolectric.buildActivity(MapsActivity::class.java).setup()
        Device.idle()

        val settings = MapsActivity.settingsFromDB
        assertEquals("+37410000000", settings["supportPhone"])
        // The Int 800 set on the server is read back as a Long.
        assertEquals(800L, settings["ClientAPP_NearToDriverDistanceSR"])
        assertEquals(false, settings["allowFreeRide"])
        // These three keys were not set on the server, so their values are the defaults, e.g.
        // 500.0 for the route thickness.
        assertEquals(500.0, settings["ClientAPP_ThickRouteThickness"])
        assertEquals(false, settings["ClientAPP_ForceToUpdateToLatestVersion"])
        assertEquals(false, settings["ClientAPP_ForceToUpdateIsImmediate"])
    }
}
