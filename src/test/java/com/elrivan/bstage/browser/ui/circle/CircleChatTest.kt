package com.elrivan.bstage.browser.ui.circle

import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.service.grpc.ChatGrpcClient2
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.circle.CircleBoot.await
import com.elrivan.bstage.browser.ui.circle.CircleBoot.idle
import com.elrivan.bstage.browser.ui.circle.dialog.CircleDialog
import com.sendbird.android.standin.SendbirdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The room's chat list (ChatFragment2) as CircleActivity shows it, over the Sendbird and the API stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CircleChatTest {

    @Before
    fun setUp() = CircleBoot.start()

    @After
    fun tearDown() {
        ChatGrpcClient2.getInstance().observer?.release()
        CircleBoot.stop()
    }

    private inline fun <reified T : CircleBaseChatFragment> chatOf(room: CircleActivity): T =
        room.supportFragmentManager.fragments.filterIsInstance<T>().single()

    private fun texts(fragment: CircleBaseChatFragment) = fragment.circleChatAdapter!!.currentList.map { it.baseMessage?.message }

    /** Scrolled to the first row, the list asks for older messages. */
    private fun scrollToTop(list: RecyclerView) {
        list.scrollToPosition(0)
        idle()
        list.smoothScrollBy(0, -200)
        idle()
    }

    @Test
    fun sendbirdRoomPagesFollowsTheChannelCatchesUpAndEndsOnBan() {
        ApiServer.seedRoom("r1", creatorId = "host", chatPlatform = "SENDBIRD",
            messages = (1..40).map { ApiServer.SeedMessage("fan$it", "hello $it") })
        val room = CircleBoot.openRoom("r1").get()
        val fragment = chatOf<CircleChatFragment>(room)
        val url = CircleManager.requireBaseInfo().chat.channelId
        val me = CircleManager.requireBaseInfo().chat.userId
        await { fragment.circleChatAdapter.itemCount == CircleChatFragment.PAGE_SIZE }
        assertEquals("hello 11", texts(fragment).first())
        assertEquals("hello 40", texts(fragment).last())
        assertTrue(me in SendbirdServer.getChannel(url)!!.participants)

        scrollToTop(fragment.binding.chatRecyclerView)
        await { fragment.circleChatAdapter.itemCount == 40 }
        assertEquals("hello 1", texts(fragment).first())
        assertFalse(fragment.hasMore)

        SendbirdServer.postMessage(url, "fan41", "hello 41")
        await { texts(fragment).last() == "hello 41" }

        // a reply goes through the channel and joins the list
        val parent = fragment.circleChatAdapter.currentList.last().baseMessage!!
        fragment.send("my answer", parent, null)
        await { texts(fragment).last() == "my answer" }
        val sent = SendbirdServer.getChannel(url)!!.messages.last()
        assertEquals(parent.messageId, sent.parentMessageId)
        assertEquals(me, sent.sender?.userId)

        // missed while the connection is down; the reconnect catches up
        val messages = SendbirdServer.getChannel(url)!!.messages
        SendbirdServer.dropConnection()
        SendbirdServer.updateMessage(url, messages.first { it.message == "hello 40" }.messageId, text = "hello 40, edited")
        SendbirdServer.deleteMessage(url, messages.first { it.message == "hello 39" }.messageId)
        SendbirdServer.postMessage(url, "fan42", "hello 42")
        idle()
        assertEquals("my answer", texts(fragment).last())
        SendbirdServer.restoreConnection()
        await { texts(fragment).last() == "hello 42" }
        assertTrue("hello 40, edited" in texts(fragment))
        assertFalse("hello 39" in texts(fragment))

        // muted: a notice that stays, and nothing is sent
        SendbirdServer.mute(url, me)
        await { fragment.isUserMuted }
        val notice = fragment.childFragmentManager.findFragmentByTag("dialog_circle") as CircleDialog
        assertTrue(notice.keepOpen && notice.dialog!!.isShowing)
        val count = SendbirdServer.getChannel(url)!!.messages.size
        fragment.send("not sent", null, null)
        idle(100)
        assertEquals(count, SendbirdServer.getChannel(url)!!.messages.size)
        notice.dismiss()
        SendbirdServer.unmute(url, me)
        await { !fragment.isUserMuted }

        SendbirdServer.ban(url, me)
        await { room.isFinishing }
    }

    @Test
    fun bmfRoomLoadsSendsAndHearsTheServiceChat() {
        ApiServer.seedRoom("r2", creatorId = "host", chatPlatform = "BMF",
            messages = (1..35).map { ApiServer.SeedMessage("fan$it", "hi $it") })
        val fragment = chatOf<CircleBmfChatFragment>(CircleBoot.openRoom("r2").get())
        await { fragment.circleChatAdapter.itemCount == 30 }
        assertEquals("hi 35", texts(fragment).last())

        scrollToTop(fragment.binding.recyclerView)
        await { fragment.circleChatAdapter.itemCount == 35 }
        assertEquals("hi 1", texts(fragment).first())

        // another party's message arrives through the chat stream
        ApiServer.postMessage("r2", "fan36", "hi 36")
        await { texts(fragment).last() == "hi 36" }

        // the user's message goes to the service's store, and comes back once on the stream
        fragment.send("mine", null, null)
        await { texts(fragment).last() == "mine" }
        val stored = ApiServer.messages("r2").last()
        assertEquals("mine", stored.message)
        assertEquals(CircleManager.requireBaseInfo().chat.userId, stored.sender.userId)
        assertEquals(1, texts(fragment).count { it == "mine" })
    }
}
