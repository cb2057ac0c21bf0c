package com.elrivan.bstage.browser.ui.circle

import android.os.Looper
import android.view.View
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.Status
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A viewer opens a room: CircleActivity joins it, shows its chat, and sends what is typed. */
@RunWith(RobolectricTestRunner::class)
class CircleActivityTest {

    @Before
    fun seed() {
        ApiServer.start(0)
        ApiServer.reset()
        ApiServer.seedUser("token-1", "viewer-1", "Viewer")
        ApiServer.seedRoom("room-1", title = "Room One", creatorId = "host-1", stageId = "stage-1", chatPlatform = "BMF")
        CircleActivity.currentBookmark = BookMarkViewItem(1, "stage-1", ApiServer.baseUrl, "Stage One").apply { accessToken = "token-1" }
        // what the page bridge leaves after joining: the entrance (the screen joins again and reads the room)
        CircleActivity.baseInfo = CircleBaseResponseData(
            CircleBaseResponseData.Chat("", "viewer-1", "", "", false, "BMF"), "room-1", mode = "CHAT",
            roomSyncDocument = CircleBaseResponseData.RoomSyncDocument("", ""),
            authority = CircleBaseResponseData.RoomEntranceAuthority("", "", "", "", ""), status = Status.OPEN
        )
    }

    @After
    fun stop() {
        CircleManager.leave()
        ApiServer.stop()
    }

    private fun idleUntil(what: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (what()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun aViewerEntersTheRoomSeesItsChatAndSendsAMessage() {
        val activity = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        idleUntil { CircleManager.roomInfo?.id == "room-1" && activity.supportFragmentManager.fragments.any { it is CircleBaseChatFragment } }

        val fragments = activity.supportFragmentManager.fragments
        assertTrue(fragments.any { it is TopFragment })
        assertTrue(fragments.any { it is CircleBaseStarChatFragment })
        // chat mode: the input shows, the live's bottom bar does not
        assertEquals(View.VISIBLE, activity.binding.inputBar.visibility)
        assertEquals(View.GONE, activity.binding.bottomBar.visibility)

        activity.binding.etChat.setText("hello room")
        activity.binding.buttonChatSend.performClick()
        idleUntil { ApiServer.messages("room-1").any { it.message == "hello room" } }
        assertEquals("", activity.binding.etChat.text.toString())
    }

    @Test
    fun whenTheRoomGoesLiveTheViewerWatchesItAndWhenItEndsSeesTheFinishScreen() {
        val activity = Robolectric.buildActivity(CircleActivity::class.java).setup().get()
        idleUntil { CircleManager.roomInfo?.id == "room-1" }

        ApiServer.room("room-1")!!.mode = "LIVE"
        CircleActivity.refreshRoom(activity, true)
        idleUntil { activity.supportFragmentManager.fragments.any { it is LiveEventFragment } }
        assertEquals(View.VISIBLE, activity.binding.bottomBar.visibility)

        ApiServer.room("room-1")!!.status = Status.FINISHED
        CircleActivity.refreshRoom(activity, true)
        idleUntil { activity.isFinishing }
        assertEquals(CircleFinishActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
