package io.gallafen.android.client

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.google.android.play.core.appupdate.PlayStoreUpdates
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.gallafen.android.client.activities.App
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.models.Client
import io.gallafen.android.client.utils.CheckForUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.support.design.R as DesignR

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Before
    fun setUp() = MapRun.reset()

    @After
    fun tearDown() = FirebaseRemoteConfig.reset()

    /** The app starts with Remote Config's update flags and the store's update, then the map opens. */
    private fun start(force: Boolean, immediate: Boolean): ActivityController<MapsActivity> {
        FirebaseRemoteConfig.reset()
        FirebaseRemoteConfig.serverValues["ClientAPP_ForceToUpdateToLatestVersion"] = force
        FirebaseRemoteConfig.serverValues["ClientAPP_ForceToUpdateIsImmediate"] = immediate
        (RuntimeEnvironment.getApplication() as App).onCreate()
        Device.idle()
        // UPDATE_AVAILABLE with version code 2 makes isUpdateTypeAllowed true for both update
        // types, so a startUpdateFlowForResult call is recorded instead of returning false.
        PlayStoreUpdates.setUpdateAvailable(2)
        return MapRun.open(Client(accepted = "canceled"))
    }

    private fun snackbar(activity: MapsActivity, id: Int) = activity.findViewById<TextView>(id)

    @Test
    fun forcedFlexibleUpdateOffersRestart() {
        val activity = start(force = true, immediate = false).get()
        // single() fails unless opening the map started exactly one flow.
        val flow = PlayStoreUpdates.startedFlows.single()
        assertEquals(AppUpdateType.FLEXIBLE, flow.appUpdateType)
        assertSame(activity, flow.activity)
        PlayStoreUpdates.downloadCompletes()
        Device.idle()
        assertEquals("An update has been downloaded.", snackbar(activity, DesignR.id.snackbar_text).text.toString())
        val restart = snackbar(activity, DesignR.id.snackbar_action)
        assertEquals("RESTART", restart.text.toString())
        restart.performClick()
        // completeUpdateCalls counts AppUpdateManager.completeUpdate calls, so the RESTART click
        // must call it exactly once.
        assertEquals(1, PlayStoreUpdates.completeUpdateCalls)
    }

    /** A declined immediate update is critical and asked again; an unfinished one resumes; unforced, none starts. */
    @Test
    fun immediateUpdateRules() {
        val controller = start(force = true, immediate = true)
        val activity = controller.get()
        assertEquals(AppUpdateType.IMMEDIATE, PlayStoreUpdates.startedFlows.single().appUpdateType)
        // Delivers a canceled result under the app's update request code, as when the user backs
        // out of the store's update screen.
        shadowOf(activity).callOnActivityResult(CheckForUpdate.UPDAET_REQUEST_CODE, Activity.RESULT_CANCELED, Intent())
        Device.idle()
        val alert = MapRun.dialog()
        assertEquals("The update is critical", MapRun.text(alert, R.id.alert_title_msg_title_tv))
        MapRun.click(alert, R.id.alert_title_msg_btn)
        // The dialog's button starts a second flow.
        assertEquals(2, PlayStoreUpdates.startedFlows.size)

        // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS is also accepted by isUpdateTypeAllowed, and
        // pausing then resuming must start a third, immediate flow.
        PlayStoreUpdates.setUpdateInProgress(2)
        controller.pause().resume()
        assertEquals(3, PlayStoreUpdates.startedFlows.size)
        assertEquals(AppUpdateType.IMMEDIATE, PlayStoreUpdates.startedFlows.last().appUpdateType)

        // setUp runs only once per test method, so MapRun.reset is called again here before the
        // unforced case while the forced case's flows are still recorded.
        MapRun.reset()
        start(force = false, immediate = true)
        assertTrue(PlayStoreUpdates.startedFlows.isEmpty())
    }
}
