package com.elrivan.bstage.browser.ui.circle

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
    fun bmfFeedNamesTheCreatorWhenEmpty() {
        ApiServer.seedRoom("r2", "circle-1", "Room", "star", "Mina", chatPlatform = "BMF")
        val f = feed("r2") as CircleStarBmfChatFragment
        await { !f.loadingMessages }
        assertEquals(false, f.hasMoreMessages)
        assertEquals(View.VISIBLE, f.binding.layoutNoReport.visibility)
        assertTrue(f.binding.noReportDescription.text.toString().startsWith("Mina "))
    }
}
