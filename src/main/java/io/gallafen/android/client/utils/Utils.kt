package io.gallafen.android.client.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * App-wide helpers that need no context from their callers. init(application) must be called once,
 * from Application.onCreate, so the open activities and the package are known.
 */
object Utils : Application.ActivityLifecycleCallbacks {

    private var application: Application? = null
    private val activities = ArrayList<Activity>()

    fun init(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Closes the app by finishing every open activity; the process is left to the system.
     */
    fun closeApp() {
        for (activity in activities.toList()) {
            activity.finish()
        }
    }

    /**
     * The versionName of the installed package, as PackageManager gives it ("" if unknown).
     */
    fun getAppVersionName(): String {
        val app = application ?: return ""
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
