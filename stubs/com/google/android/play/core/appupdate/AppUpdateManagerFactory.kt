// Stand-in for Play Core's AppUpdateManagerFactory (not served here).
package com.google.android.play.core.appupdate

import android.content.Context

object AppUpdateManagerFactory {

    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager(context.packageName)
}
