package com.elrivan.bstage.browser.ui.circle

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.data.Status
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.sendbird.android.SendbirdChat
import com.sendbird.android.params.InitParams
import com.sendbird.android.standin.SendbirdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The star feed in a plain FragmentActivity, over the Sendbird stand-in and the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class CircleStarChatTest {
    private val channel = "circle-star"

    @Before
    fun setUp() {
        SendbirdServer.reset()
        CircleManager.roomInfo = CircleRoomInfoResponseData("room", creator = CircleRoomInfoResponseData.Creator("star", "Mina"))
    }

    @After
    fun tearDown() {
        CircleManager.leave()
        ApiServer.stop()
        ApiServer.reset()
    }

    private fun join(platform: String) {
        CircleManager.baseInfo = CircleBaseResponseData(
            CircleBaseResponseData.Chat("app", "fan", "", channel, false, platform), "room", mode = "CHAT",
            roomSyncDocument = CircleBaseResponseData.RoomSyncDocument("", ""),
            authority = CircleBaseResponseData.RoomEntranceAuthority("", "", "", "", ""), status = Status.OPEN
        )
    }

    private fun show(fragment: CircleBaseStarChatFragment): CircleBaseStarChatFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun texts(f: CircleStarChatFragment) = f.circleStarChatAdapter.currentList.map { it.baseMessage?.message }

    @Test
    fun starFeedShowsOperatorsMessagesPagesOnScrollAndAppliesEditsAndDeletes() {
        SendbirdChat.init(InitParams("app", RuntimeEnvironment.getApplication(), false), null)
        SendbirdChat.connect("fan", null, null)
        SendbirdServer.createChannel(channel, operatorIds = listOf("star"))
        val posted = (1..60).map { SendbirdServer.postMessage(channel, "star", "star $it") }
        SendbirdServer.postMessage(channel, "fan2", "from a fan")
        join("SENDBIRD")

        val f = show(CircleBaseStarChatFragment.newInstance("star", channel, "")) as CircleStarChatFragment
        assertEquals((11..60).map { "star $it" }, texts(f))
        assertEquals(View.GONE, f.binding.weSkeleton.visibility)
        assertEquals("Mina fan club", f.binding.toolbarSubtitle.text.toString())

        // at the top of the list, the older page comes before the loaded one
        f.binding.list.scrollToPosition(0)
        idle()
        f.binding.list.smoothScrollBy(0, -100)
        idle()
        assertEquals((1..60).map { "star $it" }, texts(f))

        // live: a star's new message is appended, a fan's is not; an edit and a delete apply in place
        SendbirdServer.postMessage(channel, "fan2", "another fan")
        SendbirdServer.postMessage(channel, "star", "star 61")
        SendbirdServer.updateMessage(channel, posted[29].messageId, text = "star 30 edited")
        SendbirdServer.deleteMessage(channel, posted[9].messageId)
        idle()
        val expected = (1..61).filter { it != 10 }.map { if (it == 30) "star 30 edited" else "star $it" }
        assertEquals(expected, texts(f))
        assertEquals(expected.size, f.binding.list.adapter!!.itemCount)
    }

    @Test
    fun bmfFeedNamesTheCreatorWhenEmpty() {
        ApiServer.start(0)
        ApiServer.seedRoom("room", creatorId = "star", creatorNickname = "Mina", chatPlatform = "BMF")
        CircleActivity.currentBookmark = BookMarkViewItem(1, "stage", ApiServer.baseUrl, "Stage")
        join("BMF")

        val f = show(CircleBaseStarChatFragment.newInstance("star", channel, "")) as CircleStarBmfChatFragment
        // the load answers on an OkHttp thread, then on the main looper
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (f.loadingMessages && System.nanoTime() < until) idle()
        assertEquals(false, f.hasMoreMessages)
        assertEquals(View.VISIBLE, f.binding.layoutNoReport.visibility)
        assertTrue(f.binding.noReportDescription.text.toString().startsWith("Mina "))
    }
}
