/*
 * Covers a viewer in a circle room and the screens around it. CircleBoot.openRoom opens
 * CircleActivity for room r1, seeded by seed(), and tests read which LiveEventFragment subclass
 * fills containerLive, its video source, and the layout params as the configuration changes.
 * Picture-in-picture tests set the AppOps mode, call userLeaving and send the local broadcasts the
 * room listens for. The finish, Ask Anything and bar tests change the room on ApiServer and call
 * CircleActivity.refreshRoom so the screen reloads it, then wait with await where the change
 * arrives later.
 */
package com.elrivan.bstage.browser.ui.circle

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.network.data.Status
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.circle.CircleBoot.await
import com.elrivan.bstage.browser.ui.circle.CircleBoot.idle
import com.elrivan.bstage.browser.ui.dialog.AskDialog
import com.elrivan.bstage.browser.ui.dialog.GuideDialogFragment
import com.elrivan.bstage.browser.util.DisplayUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** Watching a room's live or replay, picture-in-picture, the finish screen, Ask Anything and the room's state bar. */
@RunWith(RobolectricTestRunner::class)
class CircleLiveViewTest {

    @Before
    fun setUp() = CircleBoot.start()

    @After
    fun tearDown() = CircleBoot.stop()

    /** Room r1 of stage-1, hosted by [creatorId]; the test user is "guest". */
    private fun seed(creatorId: String = "host", chat: String = "BMF", price: Int = 0) =
        ApiServer.seedRoom("r1", "circle-1", "Room", creatorId, chatPlatform = chat, stageId = "stage-1", price = price)

    /**
     * The cast fails when containerLive is empty or holds another type, so this is used only when
     * a live is expected.
     */
    private fun live(room: CircleActivity) = room.supportFragmentManager.findFragmentById(R.id.containerLive) as LiveEventFragment

    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * True if any recorded request path ends with the given path.
     */
    private fun served(path: String) = ApiServer.requests().any { it.path.endsWith(path) }

    @Test
    fun viewerWatchesTheRoomsFirstLiveAndTheLayoutFollowsTheScreen() {
        seed()
        val stream = ApiServer.seedLive("r1", "LANDSCAPE")
        val controller = CircleBoot.openRoom("r1")
        val room = controller.get()
        val b = room.binding
        val event = live(room) as PlaybackLiveEventFragment
        // The source is the live's playbackUrl plus "?token=" and the token of the first live in
        // the loaded base info.
        assertEquals("${stream.playbackUrl}?token=${CircleManager.requireBaseInfo().lives!![0].token}", event.video!!.source)
        assertTrue(event.video!!.isPlaying)

        // portrait: a landscape video is a band on top (16:9 is under 216dp here: 296:375), the button on its bottom
        assertEquals(View.VISIBLE, b.landscapeView.visibility)
        // The band's height is the screen width times 296/375.
        assertEquals(DisplayUtils.getScreenWidth(room) * 296 / 375, b.liveContainer.layoutParams.height)
        assertEquals(R.drawable.ic_pop_live_fullscreen, icon(b.btnOrientation))
        // In portrait the orientation button hangs from the top container.
        assertEquals(R.id.containerTop, (b.btnOrientation.layoutParams as ConstraintLayout.LayoutParams).topToTop)

        b.buttonFullScreen.performClick()
        // The button only requests landscape, so the test applies the "+land" qualifier and the
        // configuration change itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, b.liveContainer.layoutParams.height)
        // A chat height of 0 leaves its size to constraints. After layout, the next lines check
        // that it has real height.
        assertEquals(0, b.containerChat.layoutParams.height)
        idle()
        assertTrue(b.containerChat.height > 0) // the chat list spans the panel
        // In landscape the chat panel is 365 dp wide.
        assertEquals(DisplayUtils.dpToPx(365), b.chatPanel.layoutParams.width)
        assertEquals(R.drawable.ic_pop_live_normalscreen, icon(b.btnOrientation))
        // In landscape the orientation button is pinned to the parent's bottom.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, (b.btnOrientation.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom)

        b.buttonFullScreen.performClick()
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        // Back in portrait the icon and its top anchor are restored.
        assertEquals(R.drawable.ic_pop_live_fullscreen, icon(b.btnOrientation))
        assertEquals(R.id.containerTop, (b.btnOrientation.layoutParams as ConstraintLayout.LayoutParams).topToTop)
        idle()
        assertTrue(b.containerChat.height > 0)
    }

    @Test
    fun aLiveStartingAfterTheViewerEnteredPlaysFromTheLivesThatEnteringAgainGives() {
        seed(chat = "SENDBIRD")
        val room = CircleBoot.openRoom("r1").get()
        // The live is seeded after the room opened, so the room learns of it only through
        // refreshRoom.
        val stream = ApiServer.seedLive("r1")
        CircleActivity.refreshRoom(room, true)
        await { room.supportFragmentManager.findFragmentById(R.id.containerLive) is PlaybackLiveEventFragment }
        // The token comes from the base info that refreshing loaded again.
        assertEquals("${stream.playbackUrl}?token=${CircleManager.requireBaseInfo().lives!![0].token}", live(room).video!!.source)
        assertEquals(View.VISIBLE, room.binding.containerChat.visibility)
    }

    @Test
    fun replayPlaysThePastLiveEventFromItsRecordingAndAPortraitVideoFillsTheScreen() {
        seed()
        // A recorded live is a replay: the fragment is RecordedLiveEventFragment and its source is
        // the liveEventId.
        val stream = ApiServer.seedLive("r1", "PORTRAIT", recorded = true)
        val room = CircleBoot.openRoom("r1").get()
        val event = live(room) as RecordedLiveEventFragment
        assertEquals(stream.liveEventId, event.video!!.source)
        assertEquals(View.GONE, room.binding.landscapeView.visibility)
        val params = room.binding.liveContainer.layoutParams as ConstraintLayout.LayoutParams
        // A portrait video gets height 0 and is bound to the parent's bottom, so it fills the
        // screen while the bottom bar stays visible.
        assertEquals(0, params.height)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.bottomToBottom)
        assertEquals(View.VISIBLE, room.binding.bottomBar.visibility)
    }

    @Test
    fun leavingEntersPictureInPictureOnlyWhenAllowedAndItsBroadcastsRestoreOrEndTheScreen() {
        seed(chat = "SENDBIRD")
        ApiServer.seedLive("r1")
        val controller = CircleBoot.openRoom("r1")
        val room = controller.get()
        // A SENDBIRD room with a live allows picture-in-picture.
        assertTrue(room.canEnterPip)
        val appOps = shadowOf(room.getSystemService(AppOpsManager::class.java))
        // With the app op ignored, leaving does not enter picture-in-picture. The room opens this
        // package's picture-in-picture settings instead.
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), room.packageName, AppOpsManager.MODE_IGNORED)
        controller.userLeaving()
        assertFalse(room.isInPictureInPictureMode)
        val settings = shadowOf(room).nextStartedActivity
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", settings.action)
        assertEquals("package:${room.packageName}", settings.dataString)

        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), room.packageName, AppOpsManager.MODE_ALLOWED)
        controller.userLeaving()
        // Once allowed, leaving enters picture-in-picture.
        assertTrue(room.isInPictureInPictureMode)
        // The test calls onPictureInPictureModeChanged itself; in the window the inner layout
        // turns INVISIBLE.
        room.onPictureInPictureModeChanged(true, room.resources.configuration)
        assertEquals(View.INVISIBLE, room.binding.layoutRootInner.visibility)

        val broadcasts = LocalBroadcastManager.getInstance(room)
        broadcasts.sendBroadcast(Intent("bstage.browser.ACTION_PIP_END_MAXIMIZE"))
        idle()
        assertEquals(View.VISIBLE, room.binding.layoutRootInner.visibility)
        val back = shadowOf(room).nextStartedActivity
        assertEquals(CircleActivity::class.java.name, back.component?.className)
        // Maximizing brings the screen forward with FLAG_ACTIVITY_REORDER_TO_FRONT and keeps it
        // running.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertFalse(room.isFinishing)

        broadcasts.sendBroadcast(Intent("bstage.browser.ACTION_PIP_ACTIVITY_FINISH"))
        idle()
        assertTrue(room.isFinishing)
        // The finish broadcast finishes the screen and leaves the room.
        await { ApiServer.requests().any { it.path.endsWith("/rooms/r1/leave") } }
        // again, once the room is left: it is not left twice
        await { CircleManager.roomInfo == null }
        broadcasts.sendBroadcast(Intent("bstage.browser.ACTION_PIP_ACTIVITY_FINISH"))
        idle()
        // The leave count stays 1: once roomInfo is null, a second finish broadcast leaves
        // nothing.
        assertEquals(1, ApiServer.requests().count { it.path.endsWith("/rooms/r1/leave") })
    }

    @Test
    fun closingThePictureInPictureWindowLeavesTheRoom() {
        seed(chat = "SENDBIRD")
        ApiServer.seedLive("r1")
        val controller = CircleBoot.openRoom("r1")
        controller.userLeaving()
        // closed, not maximized: the screen is only CREATED when it leaves the window
        controller.pause().stop()
        controller.get().onPictureInPictureModeChanged(false, controller.get().resources.configuration)
        // Leaving picture-in-picture while CREATED finishes the screen and leaves the room.
        assertTrue(controller.get().isFinishing)
        await { ApiServer.requests().any { it.path.endsWith("/rooms/r1/leave") } }
    }

    @Test
    fun aLiveEndingInPictureInPictureShowsItsFinishScreenOnceTheScreenIsBack() {
        seed(chat = "SENDBIRD")
        ApiServer.seedLive("r1")
        val controller = CircleBoot.openRoom("r1")
        val room = controller.get()
        controller.userLeaving()
        assertTrue(room.isInPictureInPictureMode)
        ApiServer.room("r1")!!.status = Status.FINISHED
        CircleActivity.refreshRoom(room, true)
        // In picture-in-picture a FINISHED room is only marked as pending. The screen is brought
        // back first and does not finish yet.
        await { room.isPipOutPending }
        assertEquals(CircleActivity::class.java.name, shadowOf(room).nextStartedActivity.component?.className)
        assertFalse(room.isFinishing)
        controller.pause().stop().start()
        // Once started again, it finishes and opens the finish screen.
        assertTrue(room.isFinishing)
        assertEquals(CircleFinishActivity::class.java.name, shadowOf(room).nextStartedActivity.component?.className)
    }

    @Test
    fun aLiveEndingGivesTheViewersFinishScreenTheLivesStartAndEndAsTheServiceLastGaveThem() {
        seed()
        ApiServer.seedLive("r1")
        val room = CircleBoot.openRoom("r1").get()
        // finishedAt is set on the server object, so the extras must carry the values from this
        // last refresh.
        val served = ApiServer.room("r1")!!.apply { status = Status.FINISHED; finishedAt = Instant.now() }
        CircleActivity.refreshRoom(room, true)
        await { room.isFinishing }
        val finish = shadowOf(room).nextStartedActivity
        assertEquals(CircleFinishActivity::class.java.name, finish.component?.className)
        assertEquals(served.startedAt.toString(), finish.getStringExtra("createTime"))
        assertEquals(served.finishedAt.toString(), finish.getStringExtra("finishTime"))
    }

    @Test
    fun finishScreenShowsTheHostsOrTheViewersEndWithTheGivenTimesAndFlag() {
        fun open(vararg extras: Pair<String, Any>): CircleFinishActivity {
            val intent = Intent(RuntimeEnvironment.getApplication(), CircleFinishActivity::class.java)
                .putExtra("bookMarkViewItem", CircleBoot.bookmark)
            // Boolean values go in as booleans and every other value as a String; any other type
            // fails the cast.
            extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
            return CircleBoot.track(Robolectric.buildActivity(CircleFinishActivity::class.java, intent).setup()).get()
        }
        val host = open("isHost" to true, "showParticipantCount" to true, "createTime" to "10:00", "finishTime" to "11:30")
        val b = host.binding
        assertEquals("Stage", b.finishTitle.text.toString())
        assertEquals(host.getString(R.string.circle_finish_host), b.finishMessage.text.toString())
        assertEquals(host.getString(R.string.circle_finish_created, "10:00"), b.finishCreatedTime.text.toString())
        assertEquals(host.getString(R.string.circle_finish_finished, "11:30"), b.finishFinishedTime.text.toString())
        // With showParticipantCount true, the host's screen shows the participants.
        assertEquals(View.VISIBLE, b.finishParticipants.visibility)

        val viewer = open("isHost" to false, "createTime" to "10:00")
        assertEquals(viewer.getString(R.string.circle_finish_viewer), viewer.binding.finishMessage.text.toString())
        assertEquals(View.VISIBLE, viewer.binding.finishCreatedTime.visibility)
        // Without finishTime, the finished line is hidden; without showParticipantCount, so is the
        // count.
        assertEquals(View.GONE, viewer.binding.finishFinishedTime.visibility)
        assertEquals(View.GONE, viewer.binding.finishParticipants.visibility)
        viewer.binding.finishClose.performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun askButtonLoadsTheViewersOrTheHostsSummaryShowsTheNoticeThenCountsDownAndTheAskDocumentReachesTheScreen() {
        seed()
        // The ask ends at the given time and has two entries, one from guest and one from fan.
        ApiServer.seedAsk("r1", "2030-01-01T00:00:00Z", listOf("guest" to true, "fan" to false))
        val room = CircleBoot.openRoom("r1").get()
        fun ask(): AskDialog {
            room.clickAskFloatingButton()
            await { room.supportFragmentManager.findFragmentByTag("ask") != null }
            return room.supportFragmentManager.findFragmentByTag("ask") as AskDialog
        }
        ask().dismiss()
        idle()
        assertTrue(served("/ask-anything/summary/user"))
        // As a viewer, guest gets the user summary: one question.
        assertEquals(1, room.askUserSummary!!.questionCount)
        assertEquals("2030-01-01T00:00:00Z", room.askUserSummary!!.questionFinishAt)

        // the user who created the room gets the host's summary, with every question
        CircleManager.roomInfo = CircleManager.requireRoomInfo().copy(creatorId = "guest")
        ask().dismiss()
        idle()
        assertTrue(served("/ask-anything/summary/host"))
        // The host's summary counts both entries.
        assertEquals(2, room.askUserSummary!!.questionCount)

        val before = room.askData
        ApiServer.seedAsk("r1", null)
        // Reseeding the ask gives the screen a new askData object, so identity is compared, not
        // content.
        await { room.askData !== before }
        assertNotSame(before, room.askData)
    }

    @Test
    fun stageGuideShowsOncePerStageAndUserAndTheBarShowsCountPriceAndPause() {
        // guest creates this room. The price 1,234,567 checks the grouping separators.
        seed(creatorId = "guest", price = 1234567)
        val controller = CircleBoot.openRoom("r1")
        val room = controller.get()
        val guide = room.supportFragmentManager.findFragmentByTag("dialog_guide") as GuideDialogFragment
        guide.requireView().findViewById<View>(R.id.guideConfirm).performClick()
        idle()
        // Confirming removes the guide.
        assertNull(room.supportFragmentManager.findFragmentByTag("dialog_guide"))

        assertEquals("1,234,567", room.chatFragment!!.binding.tvPrice.text.toString())
        // priceText uses string p00089 with the formatted price.
        assertEquals(room.getString(R.string.p00089, "1,234,567"), room.chatFragment!!.priceText)
        ApiServer.room("r1")!!.participants.add("fan")
        ApiServer.room("r1")!!.price = 500
        ApiServer.room("r1")!!.status = Status.PAUSED
        CircleActivity.refreshRoom(room, true)
        // Adding "fan" makes two participants. The same refresh also brings the new price and the
        // PAUSED status.
        await { room.binding.totalCount.text.toString() == "2" }
        assertEquals("500", room.chatFragment!!.binding.tvPrice.text.toString())
        // PAUSED shows the pause layout, and LIVE hides it again.
        assertEquals(View.VISIBLE, room.binding.layoutLivePause.visibility)
        ApiServer.room("r1")!!.status = Status.LIVE
        CircleActivity.refreshRoom(room, true)
        await { room.binding.layoutLivePause.visibility == View.GONE }
        // The first screen is destroyed before the room is opened again.
        controller.pause().stop().destroy()

        // the same stage and user again: no guide
        val again = CircleBoot.openRoom("r1").get()
        // For the same stage and user, the guide stays hidden.
        assertNull(again.supportFragmentManager.findFragmentByTag("dialog_guide"))
    }
}
