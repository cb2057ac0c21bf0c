/*
 * Runs the host's side of a circle live. CircleBoot.openHost opens CircleActivity as host-1 on a
 * chosen platform. Tests click the live screen's start and end views and the room's camera button.
 * They then check the mode that TopFragment reports, the fragments in the room's containers, the
 * requests ApiServer recorded, and LiveBroadcaster's open cameras and streams. goLive is the
 * shared step from preview to a running live. The first test follows one live through creation, a
 * switch to chat, a restart as an update and the end; the second covers the power-save prompt, the
 * elapsed time and the network banner.
 */
package com.elrivan.bstage.browser.ui.circle

import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import broadcast.LiveBroadcaster
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.network.data.Status
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.circle.CircleBoot.await
import com.elrivan.bstage.browser.ui.circle.CircleBoot.idle
import com.elrivan.bstage.browser.ui.dialog.CircleAlertDialog
import com.elrivan.bstage.browser.ui.dialog.GuideDialogFragment
import com.elrivan.bstage.browser.ui.dialog.NormalDialog
import com.google.firebase.firestore.standin.FirestoreServer
import com.sendbird.android.SendbirdChat
import com.sendbird.live.SendbirdLive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The host's live: CircleActivity opened with the host extras, its live screen (CircleLiveHostFragment), over the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CircleLiveHostTest {

    @Before
    fun setUp() = CircleBoot.start()

    @After
    fun tearDown() = CircleBoot.stop()

    /**
     * Returns null when containerLive holds no host live screen, as in chat mode.
     */
    private fun liveScreen(room: CircleActivity) = room.supportFragmentManager.findFragmentById(R.id.containerLive) as? CircleLiveHostFragment

    /**
     * Returns null when containerTop holds no TopFragment.
     */
    private fun mode(room: CircleActivity) = (room.supportFragmentManager.findFragmentById(R.id.containerTop) as? TopFragment)?.mode

    private fun requests(method: String, path: String) = ApiServer.requests().count { it.method == method && it.path.endsWith(path) }

    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Counts guide dialogs so a test can compare before and after a mode change.
     */
    private fun guides(room: CircleActivity) = room.supportFragmentManager.fragments.count { it is GuideDialogFragment }

    private fun open(platform: String) = CircleBoot.openHost(platform).get()

    /** Start on the preview: the health check counts down from 5, then the live runs. */
    private fun goLive(room: CircleActivity): CircleLiveHostFragment {
        val screen = liveScreen(room)!!
        screen.requireView().findViewById<View>(R.id.hostStart).performClick()
        val countdown = screen.requireView().findViewById<TextView>(R.id.hostCountdown)
        assertEquals("5", countdown.text.toString())
        // The countdown must move off 5 first. The mode change is then awaited with a 1000 ms
        // limit.
        await { countdown.text.toString() != "5" }
        await(1000) { mode(room) == CircleType.TypeLiveHostStarted }
        assertEquals(View.GONE, countdown.visibility)
        return screen
    }

    @Test
    fun hostCreatesALiveSwitchesToChatAndBackAndEndsItWithTheFinishScreen() {
        val room = open("IVS")
        val b = room.binding
        // On IVS the host signs in to SendbirdLive as host-1.
        assertEquals("host-1", SendbirdLive.currentUser?.userId)
        val camera = LiveBroadcaster.open.single()
        assertEquals("IVS", camera.platform)
        // The open camera's preview is the first child of the live frame.
        assertEquals(camera.previewView, liveScreen(room)!!.binding!!.liveFrame.getChildAt(0))

        goLive(room)
        // The first start creates the live with one POST /circle/lives.
        assertEquals(1, requests("POST", "/circle/lives"))
        val live = ApiServer.room("room-1")!!.live!!
        // The stream target is the platform, a space, then the live's endpoint and key from the
        // room on the server.
        await { LiveBroadcaster.streams == listOf("IVS ${live.endpoint}/${live.key}") }
        // the created live goes on as after a mode change: the room's chat list is there
        assertTrue(room.supportFragmentManager.findFragmentById(R.id.containerChat) is CircleBaseChatFragment)
        assertEquals(R.drawable.ic_pop_bottom_button_plus_live, icon(b.btnPlus))
        // Participant counts keep being polled while live, so the count must grow past this
        // snapshot.
        val polls = requests("GET", "/participants/count")
        await(1000) { requests("GET", "/participants/count") > polls }

        // the camera button: back to chat (shown once: one more first-time guide), the live stopped; again: the
        // preview, which back closes
        val shown = guides(room)
        b.cameraContainer.performClick()
        await { mode(room) == CircleType.TypeChat }
        idle()
        assertEquals(shown + 1, guides(room))
        // Leaving the live for chat sends one POST /live/stop, and the server's room mode becomes
        // "CHAT".
        assertEquals(1, requests("POST", "/live/stop"))
        assertEquals("CHAT", ApiServer.room("room-1")!!.mode)
        assertEquals(R.drawable.ic_pop_bottom_button_plus, icon(b.btnPlus))
        // The camera is closed and its target cleared.
        assertTrue(LiveBroadcaster.open.isEmpty())
        // streamed once (not again for the stop or the chat mode), and stopped
        assertEquals(1, LiveBroadcaster.streams.size)
        assertNull(camera.target)
        b.cameraContainer.performClick()
        await { liveScreen(room) != null }
        // Reopening the preview sends POST /live/start once.
        assertEquals(1, requests("POST", "/live/start"))
        @Suppress("DEPRECATION")
        room.onBackPressed()
        idle()
        // Back from the preview returns to chat mode with no live screen.
        assertEquals(CircleType.TypeChat, mode(room))
        assertNull(liveScreen(room))

        // live again: the live is updated, not created, and its mode shows once (one more first-time guide); the
        // heartbeat that startLive asks, read in chat and answered after the update, leaves the live and its stream
        b.cameraContainer.performClick()
        await { liveScreen(room) != null }
        val guides = guides(room)
        // The delays are set before goLive so they apply to the requests it sends.
        ApiServer.delay("PUT /live", before = 300)
        ApiServer.delay("GET /participants/count", after = 1000)
        val screen = goLive(room)
        await { LiveBroadcaster.streams.size == 2 }
        // About 1.5 s idled in 10 ms steps lets the delayed answers arrive while the test watches
        // that the mode stays started.
        repeat(150) { idle(10) }
        assertEquals(CircleType.TypeLiveHostStarted, mode(room))
        assertNotNull(LiveBroadcaster.open.single().target)
        // The second start updates the existing live with one PUT /live rather than creating
        // another.
        assertEquals(1, requests("POST", "/circle/lives"))
        assertEquals(1, requests("PUT", "/live"))
        assertEquals(guides + 1, guides(room))
        screen.requireView().findViewById<View>(R.id.hostEnd).performClick()
        idle()
        (room.supportFragmentManager.findFragmentByTag("dialog_circle") as CircleAlertDialog).requireView()
            .findViewById<View>(R.id.alertConfirm).performClick()
        // Ending asks for confirmation in the "dialog_circle" dialog; after confirming, the
        // activity finishes and the room becomes FINISHED.
        await { room.isFinishing && ApiServer.room("room-1")!!.status == Status.FINISHED }
        // The room's leave call reports host true.
        assertTrue(ApiServer.requests().last { it.path.endsWith("/leave") }.body.contains("\"host\":true"))
        // the finish screen: the live's start and end as the service has them once it ended
        val finish = shadowOf(room).nextStartedActivity
        assertEquals(CircleFinishActivity::class.java.name, finish.component?.className)
        assertTrue(finish.getBooleanExtra("isHost", false))
        // The extras carry the server's startedAt and finishedAt as their toString() text.
        assertEquals(ApiServer.room("room-1")!!.startedAt.toString(), finish.getStringExtra("createTime"))
        assertEquals(ApiServer.room("room-1")!!.finishedAt.toString(), finish.getStringExtra("finishTime"))
    }

    @Test
    fun liveScreenOffersTheBatterySettingsShowsTheLiveTimeAndTheNetworkBannerLoggedOncePerChange() {
        val power = RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java)
        // Power-save mode is set before the room opens, so the room shows its "power_save" dialog.
        shadowOf(power).setIsPowerSaveMode(true)
        val room = open("RTMP")
        val b = room.binding
        // On RTMP the host signs in to SendbirdChat as host-1.
        assertEquals("host-1", SendbirdChat.currentUser?.userId)
        (room.supportFragmentManager.findFragmentByTag("power_save") as NormalDialog).requireView()
            .findViewById<View>(R.id.alertConfirm).performClick()
        // Confirming opens the system battery saver settings.
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(room).nextStartedActivity.action)

        val elapsed = goLive(room).requireView().findViewById<TextView>(R.id.hostElapsed)
        // In its first ten seconds the elapsed time reads "00:00:0" plus one digit.
        await { Regex("00:00:0\\d").matches(elapsed.text) }
        assertTrue(LiveBroadcaster.streams.single().startsWith("RTMP "))
        // without the service's time, the room's Firestore document gives it
        ApiServer.room("room-1")!!.lastModeChangedAt = null
        room.viewModel.lastModeChangedAt.value = null
        FirestoreServer.updateDocument("${ApiServer.SYNC_COLLECTION}/room-1", mapOf("lastModeChangedAt" to Date(System.currentTimeMillis() - 3_600_000)))
        // A document time one hour back shows as "01:00:" onward.
        await { elapsed.text.startsWith("01:00:") }

        fun logged() = ApiServer.logEvents().count { "networkUnstableSection" in it }
        LiveBroadcaster.network = LiveBroadcaster.Network.POOR
        // A poor network shows the banner and logs one networkUnstableSection event.
        await { b.layoutLiveNetworkAlert.visibility == View.VISIBLE && logged() == 1 }
        Thread.sleep(2100)
        idle()
        // Staying poor for over 2 s logs nothing more, so an event is logged only when the state
        // changes.
        assertEquals(1, logged())
        LiveBroadcaster.network = LiveBroadcaster.Network.GOOD
        await { b.layoutLiveNetworkAlert.visibility == View.GONE }
        LiveBroadcaster.network = LiveBroadcaster.Network.POOR
        // Going good then poor again is a new change and logs a second event.
        await { logged() == 2 }
        LiveBroadcaster.network = LiveBroadcaster.Network.LOST
        await { b.clReconnectProgress.visibility == View.VISIBLE }
        // A lost network shows the reconnect progress in place of the banner.
        assertEquals(View.GONE, b.layoutLiveNetworkAlert.visibility)
    }
}
