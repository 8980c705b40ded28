/*
 * Covers the entries of the map's Settings dialog and the first-ride guide. settings opens the
 * dialog from the map button and picks an entry by position (0 language, 1 volume, 2 contact, 3
 * about), then returns the dialog that entry opens. Every MediaPlayer the app creates is collected
 * in players so the tests can check the volume of the latest one, and FirebaseRemoteConfig.reset
 * is called after each test.
 */
package io.gallafen.android.client

import android.content.Context
import android.media.MediaPlayer
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.android.gestures.MoveGestureDetector
import io.gallafen.android.client.activities.App
import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.globals.Globals
import io.gallafen.android.client.models.Client
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Filled by the create listener in setUp, in creation order.
     */
    private val players = ArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()

    @Before
    fun setUp() {
        MapRun.reset()
        // The sounds are real files; the host's media player stands in for decoding them.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(player to shadow) }
    }

    @After
    fun tearDown() = FirebaseRemoteConfig.reset()

    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Opens Settings from the map's button and picks an entry; returns the dialog it opens. */
    private fun settings(activity: MapsActivity, entry: Int): AlertDialog {
        activity.findViewById<View>(R.id.btn_settings).performClick()
        Device.idle()
        val dialog = MapRun.dialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(entry)
        Device.idle()
        return MapRun.dialog() as AlertDialog
    }

    @Test
    fun languageSwitchesTextsAndMapLabels() {
        val controller = MapRun.open(Client(accepted = "canceled"))
        val before = controller.get()
        assertEquals("name_en", before.mMap.style!!.mapLanguage)
        val languages = settings(before, 0)
        // English is checked at position 2; position 1 switches to Russian.
        assertEquals(2, languages.listView.checkedItemPosition)
        shadowOf(languages.listView).performItemClick(1)
        Device.idle()
        val after = controller.get()
        // Changing the language recreates the activity, so the controller now returns a new
        // instance with Russian texts and map labels.
        assertNotSame(before, after)
        assertEquals("ru", prefs("local_variables").getString(Globals.MY_LANG, null))
        assertEquals("name_ru", after.mMap.style!!.mapLanguage)
        assertEquals("ОТПРАВИТЬ", after.findViewById<Button>(R.id.btn_submit).text.toString())
    }

    @Test
    fun volumeContactAndAbout() {
        // Remote Config holds the support phone when the app starts.
        FirebaseRemoteConfig.reset()
        FirebaseRemoteConfig.serverValues["supportPhone"] = "+37410555777"
        (RuntimeEnvironment.getApplication() as App).onCreate()
        Device.idle()
        val activity = MapRun.open(Client(accepted = "canceled")).get()

        val volume = settings(activity, 1)
        val seekBar = volume.findViewById<SeekBar>(R.id.seekBar)!!
        // Volume starts at 100. A value of 40 on release is saved and plays a preview at 40 / 100
        // = 0.4.
        assertEquals(100, seekBar.progress)
        seekBar.progress = 40
        // Releasing the thumb is what saves and previews, so the test calls onStopTrackingTouch
        // itself after setting the progress.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(40, prefs("PREFS").getInt("notification_volume", -1))
        val preview = players.last().second
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.state)
        assertEquals(0.4f, preview.leftVolume, 0.001f)
        MapRun.click(volume, R.id.alert_notification_volume_btn)
        // A sound added after the dialog closes also plays at the saved 0.4.
        activity.player.addSound(R.raw.notification)
        assertEquals(0.4f, players.last().second.leftVolume, 0.001f)

        val contact = settings(activity, 2)
        assertEquals("Contact us", MapRun.text(contact, R.id.alert_title_msg_title_tv))
        assertEquals("Call us: +37410555777", MapRun.text(contact, R.id.alert_title_msg_msg_tv).trim())
        val about = settings(activity, 3)
        assertEquals("Taxi Client, 1.0", MapRun.text(about, R.id.alert_title_msg_msg_tv).trim())
    }

    @Test
    fun howToUseGuide() {
        // Opens the map after a cancelled ride and presses the left button of two dialogs in a
        // row, which reaches the point where the guide may show; returns that activity.
        val newTaxiRideNow = {
            val activity = MapRun.open(Client(accepted = "canceled")).get()
            MapRun.click(MapRun.dialog(), R.id.alert_two_btn_btn_left)
            MapRun.click(MapRun.dialog(), R.id.alert_two_btn_btn_left)
            activity
        }
        val activity = newTaxiRideNow()
        val overlay = activity.showHowToUseDV!!
        // The guide overlay is attached to the map screen's root view.
        assertEquals(activity.findViewById<View>(R.id.activity_maps), overlay.parent)
        Device.idle()
        val firstHint = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals(activity.getString(R.string.Move_map_to_START_location), (firstHint.contentView as TextView).text.toString())
        // A drag of the map shows the hint on the marker button.
        activity.mMap.onMoveListeners.forEach { it.onMoveEnd(MoveGestureDetector(activity, AndroidGesturesManager(activity))) }
        Device.idle()
        val tooltip = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(tooltip.isShowing)
        assertEquals("Click here to confirm the START location", (tooltip.contentView as TextView).text.toString())

        // Ticking the box and pressing OK removes the overlay, closes the tooltip and stores
        // KEY_SHOW_INFO_1 as false, so the next new ride shows no guide.
        overlay.findViewById<CheckBox>(R.id.custom_view_cb).performClick()
        overlay.findViewById<View>(R.id.custom_view_ok).performClick()
        assertNull(overlay.parent)
        assertFalse(tooltip.isShowing)
        assertFalse(prefs("PREFS").getBoolean(Globals.KEY_SHOW_INFO_1, true))
        assertNull(newTaxiRideNow().showHowToUseDV)
    }
}
