package com.elrivan.bstage.browser.ui.circle

import android.content.Intent
import android.view.View
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.circle.CircleBoot.await
import com.elrivan.bstage.browser.ui.circle.CircleBoot.idle
import com.sendbird.android.standin.SendbirdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The star feed (containerStarChat) of a room opened as the stage page opens it, over the API and Sendbird stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CircleStarChatTest {

    @Before
    fun setUp() = CircleBoot.start()

    @After
    fun tearDown() = CircleBoot.stop()

    private fun feed(roomId: String) = CircleBoot.openRoom(roomId).get().supportFragmentManager.findFragmentById(R.id.containerStarChat)

    private fun texts(f: CircleStarChatFragment) = f.circleStarChatAdapter.currentList.map { it.baseMessage?.message }

    @Test
    fun starFeedShowsOperatorsMessagesPagesOnScrollAndAppliesEditsAndDeletes() {
        ApiServer.seedRoom("r1", "circle-1", "Room", "star", "Mina",
            messages = (1..60).map { ApiServer.SeedMessage("star", "star $it") } + ApiServer.SeedMessage("fan2", "from a fan"))
        val f = feed("r1") as CircleStarChatFragment
        await { texts(f) == (11..60).map { "star $it" } }
        assertEquals(View.GONE, f.binding.weSkeleton.visibility)
        assertEquals("Mina fan club", f.binding.toolbarSubtitle.text.toString())

        // at the top of the list, the older page comes before the loaded one
        f.binding.list.scrollToPosition(0)
        idle(500)
        f.binding.list.smoothScrollBy(0, -100)
        await { texts(f) == (1..60).map { "star $it" } }

        // live: a star's new message is appended, a fan's is not; an edit and a delete apply in place
        val channel = CircleManager.requireBaseInfo().chat.channelId!!
        val posted = SendbirdServer.getChannel(channel)!!.messages
        ApiServer.postMessage("r1", "fan2", "another fan")
        ApiServer.postMessage("r1", "star", "star 61")
        SendbirdServer.updateMessage(channel, posted.first { it.message == "star 30" }.messageId, text = "star 30 edited")
        SendbirdServer.deleteMessage(channel, posted.first { it.message == "star 10" }.messageId)
        val expected = (1..61).filter { it != 10 }.map { if (it == 30) "star 30 edited" else "star $it" }
        await { texts(f) == expected }
        assertEquals(expected.size, f.binding.list.adapter!!.itemCount)
    }

    @Test
    fun bmfFeedNamesTheCreatorWhenEmptyTakesStarMessagesAsTheyArriveAndItsRowTapsReachTheRoom() {
        ApiServer.seedRoom("r2", "circle-1", "Room", "star", "Mina", chatPlatform = "BMF", starUsers = listOf("vip"))
        val room = CircleBoot.openRoom("r2").get()
        val f = room.supportFragmentManager.findFragmentById(R.id.containerStarChat) as CircleStarBmfChatFragment
        await { !f.loadingMessages }
        assertEquals(false, f.hasMoreMessages)
        assertEquals(View.VISIBLE, f.binding.layoutNoReport.visibility)
        assertTrue(f.binding.noReportDescription.text.toString().startsWith("Mina "))

        // the BMF stream: the creator's and a star user's new messages join the feed, a fan's does not
        ApiServer.postMessage("r2", "star", "hi all")
        ApiServer.postMessage("r2", "fan", "from a fan")
        ApiServer.postMessage("r2", "vip", "see example.com/news")
        await { f.circleStarChatAdapter.currentList.map { it.baseMessage?.message } == listOf("hi all", "see example.com/news") }
        assertEquals(View.GONE, f.binding.layoutNoReport.visibility)

        // a row's tap replies and its long tap quotes it too, as the room chat's rows do; a link opens in the browser
        idle(100)
        fun row(at: Int) = f.binding.list.findViewHolderForAdapterPosition(at)!!.itemView
        row(0).performClick()
        assertEquals(View.VISIBLE, room.binding.layoutReply.visibility)
        assertTrue(room.binding.replyText.text.contains("hi all"))
        room.binding.buttonReplyClose.performClick()
        row(0).performLongClick()
        assertEquals(View.VISIBLE, room.binding.layoutReply.visibility)
        row(1).performClick()
        val browse = shadowOf(room).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://example.com/news", browse.dataString)
    }
}
