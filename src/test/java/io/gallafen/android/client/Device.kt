package io.gallafen.android.client

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.android.play.core.appupdate.PlayStoreUpdates
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import geoserver.GeoServer
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.network.Network
import io.gallafen.android.client.shared.Shared
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part of a run: what a phone with Play services and Wi-Fi, and the servers, give. */
object Device {
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        val playServices = PackageInfo().apply { packageName = "com.google.android.gms" }
        shadowOf(app.packageManager).installPackage(playServices)
        connect(true)
        // Another sandbox or run on this machine may already serve port 443 with the same answers.
        try { GeoServer.start() } catch (e: java.net.BindException) { }
    }

    /** As in a new process: the servers' stand-ins emptied and the app's shared state back to its start. */
    fun newProcess() {
        FirebaseDatabase.reset()
        FirebaseAuth.reset()
        FirebaseRemoteConfig.reset()
        PlayStoreUpdates.reset()
        MapsActivity.address_i = null
        MapsActivity.address_f = null
        MapsActivity.markerInit = null
        MapsActivity.markerFinal = null
        MapsActivity.animatingDriverMarker = null
        MapsActivity.uidDrivers.clear()
        MapsActivity.settingsFromDB = HashMap()
        Shared.currentClient = Client()
        Network.invoke_pls_spec_village_counter_alert = true
        prepare()
    }

    fun connect(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** Runs what the main thread has queued, including what background work posted meanwhile. */
    fun idle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
