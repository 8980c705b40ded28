/*
 * Runs once per process start: hands the Application to Utils, registers in-app Remote Config
 * defaults, then starts a non-blocking fetch.
 */
package io.gallafen.android.client.activities

import android.app.Application

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.gallafen.android.client.utils.Utils

import java.util.HashMap

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        val firebaseRemote=FirebaseRemoteConfig.getInstance()

        val defaults= HashMap<String,Any>()
        defaults["supportPhone"]=""
        defaults["ClientAPP_ForceToUpdateToLatestVersion"]=false
        defaults["ClientAPP_ForceToUpdateIsImmediate"]=false
        defaults["ClientAPP_NearToDriverDistanceSR"]=500L
        defaults["ClientAPP_ThickRouteThickness"]=500.0
        defaults["allowFreeRide"]=true
        firebaseRemote.setDefaults(defaults)


        // The 3600 is the cache age in seconds; fetched values replace the defaults only after
        // activate, so a failed fetch leaves earlier values in use.
        firebaseRemote.fetch(3600).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                firebaseRemote.activate()
            }
        }

    }


}
