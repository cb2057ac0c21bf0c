package com.elrivan.bstage.browser.ui.circle

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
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
import org.robolectric.android.controller.ActivityController

/** The room's chat list (containerChat) of a room opened as the stage page opens it, over the Sendbird and BMF chats. */
@RunWith(RobolectricTestRunner::class)
class CircleChatTest {
    private lateinit var room: ActivityController<CircleActivity>

    @Before
    fun setUp() = CircleBoot.start()

    @After
    fun tearDown() = CircleBoot.stop()

    /** Room r1 on [platform] with [count] messages "m1".."mN" from fans, opened; its chat fragment once it lists them. */
    private fun <F : CircleBaseChatFragment> open(platform: String, count: Int = 40, listed: Boolean = true): F {
        ApiServer.seedRoom("r1", creatorId = "host", chatPlatform = platform,
            messages = (1..count).map { ApiServer.SeedMessage("fan$it", "m$it") })
        if (!listed) SendbirdServer.ban("circle-room-r1", "guest")
        room = CircleBoot.openRoom("r1")
        @Suppress("UNCHECKED_CAST")
        val f = room.get().supportFragmentManager.findFragmentById(R.id.containerChat) as F
        if (listed) CircleBoot.await { texts(f).isNotEmpty() }
        return f
    }

    private fun texts(f: CircleBaseChatFragment) = f.circleChatAdapter!!.currentList.map { it.baseMessage?.message }

    private fun range(from: Int, to: Int) = (from..to).map { "m$it" }

    private val channel get() = CircleManager.requireBaseInfo().chat.channelId!!
    private val me get() = CircleManager.requireBaseInfo().chat.userId

    /** The user drags the list to its top (as far as it goes). */
    private fun toTop(list: RecyclerView) {
        list.scrollToPosition(0)
        CircleBoot.idle(100)
        list.smoothScrollBy(0, -100)
        CircleBoot.idle(500)
    }

    private fun lastVisible(list: RecyclerView) = (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

    @Test
    fun sendbirdRoomChatShowsTheNewestPageOlderAtTheTopAndNewMessages() {
        val f = open<CircleChatFragment>("SENDBIRD")
        assertEquals(range(11, 40), texts(f))
        assertTrue(f.hasMore)

        toTop(f.binding.chatRecyclerView)
        CircleBoot.await { texts(f).size == 40 }
        assertEquals(range(1, 40), texts(f))
        // a short page is the first message's: no more pages are asked for
        assertFalse(f.hasMore)

        // the channel's new, edited and deleted messages change the list
        val shown = SendbirdServer.getChannel(channel)!!.messages
        ApiServer.postMessage("r1", "fan41", "m41")
        SendbirdServer.updateMessage(channel, shown[0].messageId, text = "m1 edited")
        SendbirdServer.deleteMessage(channel, shown[1].messageId)
        CircleBoot.await { texts(f).size == 40 && texts(f)[0] == "m1 edited" }
        assertEquals(listOf("m1 edited") + range(3, 41), texts(f))
    }

    @Test
    fun bmfRoomChatPagesUntilAnEmptyPageAndShowsTheStreamsMessages() {
        val f = open<CircleBmfChatFragment>("BMF")
        assertEquals(range(11, 40), texts(f))

        toTop(f.binding.recyclerView)
        CircleBoot.await { texts(f).size == 40 && !f.isLoadingPrevious }
        assertEquals(range(1, 40), texts(f))
        assertTrue(f.hasPreviousMessages)
        toTop(f.binding.recyclerView)
        CircleBoot.await { !f.isLoadingPrevious }
        assertFalse(f.hasPreviousMessages)

        ApiServer.postMessage("r1", "fan41", "m41")
        f.sendMessage(" mine ", null, null)
        CircleBoot.await { texts(f).size == 42 }
        assertEquals(listOf("m41", "mine"), texts(f).takeLast(2))
        assertEquals(me, ApiServer.messages("r1").last().sender.userId)
    }

    /** While the user reads older rows a new message shows the jump button; it jumps to the newest and following resumes. */
    @Test
    fun jumpButtonShowsWhenScrolledUpAndBringsBackTheNewest() {
        val sb = open<CircleChatFragment>("SENDBIRD", 20)
        checkJump(sb.binding.chatRecyclerView, sb.binding.scrollToBottomButton) { texts(sb) }
        CircleBoot.stop()
        CircleBoot.start()
        val bmf = open<CircleBmfChatFragment>("BMF", 20)
        checkJump(bmf.binding.recyclerView, bmf.binding.viewNewMessage) { texts(bmf) }
    }

    private fun checkJump(list: RecyclerView, button: View, texts: () -> List<String?>) {
        assertEquals(View.GONE, button.visibility)
        list.smoothScrollBy(0, -300)
        CircleBoot.idle(500)
        val reading = lastVisible(list)
        ApiServer.postMessage("r1", "fan21", "m21")
        CircleBoot.await { texts().size == 21 }
        CircleBoot.idle(100)
        assertEquals(reading, lastVisible(list))
        assertEquals(View.VISIBLE, button.visibility)

        button.performClick()
        CircleBoot.idle(100)
        assertEquals(20, lastVisible(list))
        assertEquals(View.GONE, button.visibility)
        ApiServer.postMessage("r1", "fan22", "m22")
        CircleBoot.await { texts().size == 22 }
        CircleBoot.idle(100)
        assertEquals(21, lastVisible(list))
    }

    @Test
    fun sendbirdReconnectEntersAgainWhenEnteringFailedElseCatchesUpWithWhatChangedMeanwhile() {
        val f = open<CircleChatFragment>("SENDBIRD", listed = false)
        assertTrue(f.pendingRefresh != null)
        SendbirdServer.unban(channel, me)
        SendbirdServer.dropConnection()
        SendbirdServer.restoreConnection()
        CircleBoot.await { texts(f).isNotEmpty() }
        assertEquals(range(11, 40), texts(f))

        val shown = SendbirdServer.getChannel(channel)!!.messages
        SendbirdServer.dropConnection()
        SendbirdServer.updateMessage(channel, shown[35].messageId, text = "m36 edited")
        SendbirdServer.deleteMessage(channel, shown[36].messageId)
        ApiServer.postMessage("r1", "fan41", "m41")
        CircleBoot.idle(100)
        assertEquals(range(11, 40), texts(f))

        SendbirdServer.restoreConnection()
        CircleBoot.await { texts(f).lastOrNull() == "m41" }
        assertEquals(range(11, 35) + "m36 edited" + range(38, 41), texts(f))
    }

    @Test
    fun muteAndUnmuteOfTheUserShowTheirDialogs() {
        val f = open<CircleChatFragment>("SENDBIRD")
        SendbirdServer.mute(channel, "fan1")
        CircleBoot.idle(100)
        assertTrue(f.childFragmentManager.fragments.isEmpty())

        SendbirdServer.mute(channel, me)
        CircleBoot.idle(100)
        assertTrue(f.isUserMuted)
        assertEquals(f.getString(R.string.muted_title), dialogTitle(f))

        SendbirdServer.unmute(channel, me)
        CircleBoot.idle(100)
        assertFalse(f.isUserMuted)
        assertEquals(f.getString(R.string.unmuted_title), dialogTitle(f))

        // a mute missed while the connection was down is read when it comes back, without a dialog
        SendbirdServer.dropConnection()
        SendbirdServer.mute(channel, me)
        SendbirdServer.restoreConnection()
        CircleBoot.idle(100)
        assertTrue(f.isUserMuted)
        assertEquals(2, f.childFragmentManager.fragments.size)
    }

    private fun dialogTitle(f: CircleChatFragment): String {
        val dialog = f.childFragmentManager.fragments.last() as CircleDialog
        assertFalse(dialog.isCancelable)
        return dialog.requireView().findViewById<android.widget.TextView>(R.id.dialog_title).text.toString()
    }

    @Test
    fun banOfTheUserLeavesTheRoomAndADeletedChannelClosesIt() {
        open<CircleChatFragment>("SENDBIRD")
        SendbirdServer.ban(channel, "fan1")
        CircleBoot.idle(100)
        assertFalse(room.get().isFinishing)
        SendbirdServer.ban(channel, me)
        CircleBoot.await { ApiServer.requests().any { it.path.endsWith("/r1/leave") } }
        assertTrue(room.get().isFinishing)

        CircleBoot.stop()
        CircleBoot.start()
        open<CircleChatFragment>("SENDBIRD")
        SendbirdServer.deleteChannel(channel)
        CircleBoot.idle(100)
        assertTrue(room.get().isFinishing)
    }

    /** Past 1000 rows, a message that arrives while the newest rows show drops the 200 oldest. */
    @Test
    fun longSendbirdChatDropsItsOldestRowsWhenAMessageArrives() {
        val f = open<CircleChatFragment>("SENDBIRD", 1001)
        val adapter = f.circleChatAdapter
        SendbirdServer.getChannel(channel)!!.messages.forEach { adapter.messages.add(CircleChatAdapter.toChatData(ChatMessageViewItem(it))) }
        adapter.mergeMessages(f::onMessageListCommitted)
        CircleBoot.await { texts(f).size == 1001 }
        CircleBoot.idle(100)

        ApiServer.postMessage("r1", "fan1002", "m1002")
        CircleBoot.await { texts(f).lastOrNull() == "m1002" }
        assertEquals(range(201, 1002), texts(f))
    }
}
