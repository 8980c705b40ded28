/*
 * Asks the Play update service whether a newer build exists and, if so, starts the immediate or
 * flexible update flow from the given activity. Building an instance at once registers an
 * install-state listener, so a finished download shows a restart snackbar and a finished install
 * unregisters the listener. check() reads the update info asynchronously and either launches the
 * flow or offers a restart for a build already downloaded. The companion method uses its own
 * manager to resume an update the app started earlier. Both flows cast the context to Activity, so
 * callers must pass one.
 */
package io.gallafen.android.client.utils

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.support.design.widget.Snackbar
import android.view.View

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE
import com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener

import io.gallafen.android.client.R

class CheckForUpdate(private val context: Context,
                     private val view: View,
                     private val isImmediate: Boolean) {

    /**
     * One manager per instance; check(), the listener and completeUpdate() all go through it, so
     * install events and completion refer to the same session.
     */
    private var appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)
    private lateinit var listener: InstallStateUpdatedListener

    init {
        // Runs before any method can be called, so listener is set before
        // removeFlexibleUpdateListener can read it; it is registered even in immediate mode.
        createFlexibleUpdateListener()
    }

    fun check() {

        // For example, isImmediate = false gives FLEXIBLE, where the download runs in the
        // background and the listener later reports DOWNLOADED.
        val appUpdateType = if (isImmediate) IMMEDIATE else FLEXIBLE

        // Task that resolves to the current update info.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Checks whether an update is available.
        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {

                // A reported update takes priority; the downloaded status is checked only when no
                // update is reported as available.
                if (appUpdateInfo!!.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                // Pass the intent that is returned by 'getAppUpdateInfo()'.
                                appUpdateInfo,
                                appUpdateType,
                                // The current activity making the update request.
                                context as Activity,
                                // Include a request code to later monitor this update request.
                                UPDAET_REQUEST_CODE)
                    } catch (e: IntentSender.SendIntentException) {
                        // A failed launch is only logged, and the caller gets no signal.
                        e.printStackTrace()
                    }

                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    // an update has already been downloaded, offer a restart
                    popupSnackbarForCompleteUpdate()
                }
            }
        })

    }


    fun popupSnackbarForCompleteUpdate() {

        // LENGTH_INDEFINITE keeps the bar on screen until the action is pressed or it is
        // dismissed.
        Snackbar.make(view,
                context.getString(R.string.An_update_has_been_downloaded),
                Snackbar.LENGTH_INDEFINITE).apply {
            setAction(context.getString(R.string.RESTART)) {

                // Unregistering first keeps the listener from reacting while completeUpdate()
                // installs and restarts the app.
                removeFlexibleUpdateListener()
                appUpdateManager.completeUpdate()
            }
            setActionTextColor(context.resources.getColor(R.color.snackbar_action_text_color))
            show()
        }

    }

    private fun createFlexibleUpdateListener() {

        listener = object : InstallStateUpdatedListener {

            override fun onStateUpdate(state: InstallState) {

                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate()
                } else if (state.installStatus() == InstallStatus.INSTALLED) {
                    // Once installed, no further state changes are needed.
                    removeFlexibleUpdateListener()
                }
            }
        }

        appUpdateManager.registerListener(listener)
    }

    private fun removeFlexibleUpdateListener() {
        appUpdateManager?.unregisterListener(listener)
    }

    companion object {

        /**
         * Passed with every flow launch, so the activity's result handler can tell update results
         * from other requests.
         */
        val UPDAET_REQUEST_CODE = 4310

        // resumes an update that was started but not finished
        fun checkIfUpdateNotStalled(context: Context, isImmediate: Boolean) {

            val appUpdateType = if (isImmediate) IMMEDIATE else FLEXIBLE

            val appUpdateManager = AppUpdateManagerFactory.create(context)

            val appUpdateInfoTask = appUpdateManager.appUpdateInfo

            appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
                override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {

                    // Only an update already started by the app is resumed here; no new update is
                    // offered and no listener is registered.
                    if (appUpdateInfo!!.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                appUpdateType,
                                context as Activity,
                                UPDAET_REQUEST_CODE)

                    }
                }
            })
        }
    }
}
