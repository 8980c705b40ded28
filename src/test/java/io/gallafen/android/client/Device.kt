package io.gallafen.android.client

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import geoserver.GeoServer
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
