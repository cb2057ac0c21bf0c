package com.elrivan.bstage.browser.ui.circle

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.circle.CircleBoot.await
import com.elrivan.bstage.browser.ui.circle.CircleBoot.idle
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
import org.robolectric.annotation.Config

/** The room's chat list (ChatFragment2) as CircleActivity shows it, over the Sendbird and the API stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CircleChatTest {
    /** The room that [open] opened. */
    private lateinit var room: CircleActivity
    /**
     * Read on each use from the room open at that moment, so these two only make sense after a
     * room was opened.
     */
    private val channel get() = CircleManager.requireBaseInfo().chat.channelId
    private val me get() = CircleManager.requireBaseInfo().chat.userId

    @Before
    fun setUp() = CircleBoot.start()

    @After
    fun tearDown() = CircleBoot.stop()

    /**
     * single() fails the test if the room holds no fragment of type T or more than one.
     */
    private inline fun <reified T : CircleBaseChatFragment> chatOf(room: CircleActivity): T =
        room.supportFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * Reads the committed currentList, so rows still being merged don't show yet; a row without a
     * base message gives null.
     */
    private fun texts(fragment: CircleBaseChatFragment) = fragment.circleChatAdapter!!.currentList.map { it.baseMessage?.message }

    /** Scrolled to the first row, the list asks for older messages. */
    private fun scrollToTop(list: RecyclerView) {
        // Jumping to row 0 and then dragging up by 200 px leaves the list at its top; each idle
        // lets layout run before the next step reads it.
        list.scrollToPosition(0)
        idle()
        list.smoothScrollBy(0, -200)
        idle()
    }

    @Test
    fun sendbirdRoomPagesFollowsTheChannelCatchesUpAndEndsOnBan() {
        // Of the 40 seeded messages the first page holds the newest PAGE_SIZE; the first row being
        // "hello 11" means 30 rows, "hello 11" to "hello 40".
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

        // The next page brings the 10 left, 40 rows in all, and with nothing older hasMore turns
        // false.
        scrollToTop(fragment.binding.chatRecyclerView)
        await { fragment.circleChatAdapter.itemCount == 40 }
        assertEquals("hello 1", texts(fragment).first())
        assertFalse(fragment.hasMore)

        SendbirdServer.postMessage(url, "fan41", "hello 41")
        await { texts(fragment).last() == "hello 41" }
        val first = SendbirdServer.getChannel(url)!!.messages
        // With "hello 1" edited and "hello 2" deleted, the second row becomes "hello 3".
        SendbirdServer.updateMessage(url, first[0].messageId, text = "hello 1, edited")
        SendbirdServer.deleteMessage(url, first[1].messageId)
        await { texts(fragment).first() == "hello 1, edited" }
        assertEquals("hello 3", texts(fragment)[1])

        // a reply goes through the channel and joins the list
        val parent = fragment.circleChatAdapter.currentList.last().baseMessage!!
        // The reply to the newest row must reach the channel with that row's id as its parent and
        // the user as its sender.
        fragment.send("my answer", parent, null)
        await { texts(fragment).last() == "my answer" }
        val sent = SendbirdServer.getChannel(url)!!.messages.last()
        assertEquals(parent.messageId, sent.parentMessageId)
        assertEquals(me, sent.sender?.userId)

        // missed while the connection is down; the reconnect catches up
        val messages = SendbirdServer.getChannel(url)!!.messages
        // While the connection is down no events arrive, so after idle the list still ends with
        // "my answer"; on restore the edit, the delete and "hello 42" are all applied.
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
        // The mute notice must be a kept-open CircleDialog, and a send while muted must leave the
        // channel's message count as it was.
        await { fragment.isUserMuted }
        val notice = fragment.childFragmentManager.findFragmentByTag("dialog_circle") as CircleDialog
        assertTrue(notice.keepOpen && notice.dialog!!.isShowing)
        val count = SendbirdServer.getChannel(url)!!.messages.size
        fragment.send("not sent", null, null)
        idle(100)
        assertEquals(count, SendbirdServer.getChannel(url)!!.messages.size)
        notice.dismiss()
        // Unmuting shows a second dialog; dialogTitle reads the newest child fragment, so it gets
        // that one and not the dismissed notice.
        SendbirdServer.unmute(url, me)
        await { !fragment.isUserMuted }
        assertEquals(fragment.getString(R.string.unmuted_title), dialogTitle(fragment))

        // Banning the user themself ends the room screen.
        SendbirdServer.ban(url, me)
        await { room.isFinishing }
    }

    @Test
    fun bmfRoomLoadsSendsAndHearsTheServiceChat() {
        ApiServer.seedRoom("r2", creatorId = "host", chatPlatform = "BMF",
            messages = (1..35).map { ApiServer.SeedMessage("fan$it", "hi $it") })
        // 35 seeded messages give a first page of 30, "hi 6" to "hi 35"; the next page brings the
        // other 5.
        val fragment = chatOf<CircleBmfChatFragment>(CircleBoot.openRoom("r2").get())
        await { fragment.circleChatAdapter.itemCount == 30 }
        assertEquals("hi 35", texts(fragment).last())

        scrollToTop(fragment.binding.recyclerView)
        await { fragment.circleChatAdapter.itemCount == 35 && !fragment.isLoadingPrevious }
        assertEquals("hi 1", texts(fragment).first())
        // an empty page ends the paging
        assertTrue(fragment.hasPreviousMessages)
        scrollToTop(fragment.binding.recyclerView)
        await { !fragment.isLoadingPrevious }
        assertFalse(fragment.hasPreviousMessages)

        // another party's message arrives through the chat stream
        ApiServer.postMessage("r2", "fan36", "hi 36")
        await { texts(fragment).last() == "hi 36" }

        // the user's message goes to the service's store, and comes back once on the stream
        fragment.send("mine", null, null)
        await { texts(fragment).last() == "mine" }
        val stored = ApiServer.messages("r2").last()
        assertEquals("mine", stored.message)
        assertEquals(CircleManager.requireBaseInfo().chat.userId, stored.sender.userId)
        // The message shown on send and its echo from the chat stream must end up as a single row.
        assertEquals(1, texts(fragment).count { it == "mine" })
    }

    /** Room r1 on [platform] with [count] messages "m1".."mN" from fans, opened; its chat fragment once it lists them. */
    private inline fun <reified F : CircleBaseChatFragment> open(platform: String, count: Int = 40, listed: Boolean = true): F {
        ApiServer.seedRoom("r1", creatorId = "host", chatPlatform = platform,
            messages = (1..count).map { ApiServer.SeedMessage("fan$it", "m$it") })
        // Banning "guest" from "circle-room-r1" before the room opens makes entering the channel
        // fail, so no list is awaited.
        if (!listed) SendbirdServer.ban("circle-room-r1", "guest")
        room = CircleBoot.openRoom("r1").get()
        // A reified cast: it fails if the room's chat container holds the other platform's
        // fragment.
        val f = room.supportFragmentManager.findFragmentById(R.id.containerChat) as F
        if (listed) await { texts(f).isNotEmpty() }
        return f
    }

    /**
     * range(11, 40) gives "m11" to "m40".
     */
    private fun range(from: Int, to: Int) = (from..to).map { "m$it" }

    private fun lastVisible(list: RecyclerView) = (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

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
        // With 20 rows the button starts hidden; after the upward scroll the last visible row is
        // kept, and m21 must neither move it nor stay unannounced.
        assertEquals(View.GONE, button.visibility)
        list.smoothScrollBy(0, -300)
        idle(500)
        val reading = lastVisible(list)
        ApiServer.postMessage("r1", "fan21", "m21")
        await { texts().size == 21 }
        idle(100)
        assertEquals(reading, lastVisible(list))
        assertEquals(View.VISIBLE, button.visibility)

        // The jump lands on row 20, that is m21, the 21st row, and hides the button; m22 then
        // lands on row 21 because following has resumed.
        button.performClick()
        idle(100)
        assertEquals(20, lastVisible(list))
        assertEquals(View.GONE, button.visibility)
        ApiServer.postMessage("r1", "fan22", "m22")
        await { texts().size == 22 }
        idle(100)
        assertEquals(21, lastVisible(list))
    }

    /** On a screen that shows many rows, a list scrolled back down to the newest by hand follows new messages again. */
    @Test
    @Config(qualifiers = "h1000dp")
    fun listScrolledBackToTheNewestByHandFollowsAgain() {
        val sb = open<CircleChatFragment>("SENDBIRD")
        checkFollow(sb.binding.chatRecyclerView) { texts(sb) }
        CircleBoot.stop()
        CircleBoot.start()
        val bmf = open<CircleBmfChatFragment>("BMF")
        checkFollow(bmf.binding.recyclerView) { texts(bmf) }
    }

    private fun checkFollow(list: RecyclerView, texts: () -> List<String?>) {
        // Up by 300, then down by 3000, back to the newest by hand; the new row at index count
        // must then be the last visible one.
        list.smoothScrollBy(0, -300)
        idle(500)
        list.smoothScrollBy(0, 3000)
        idle(500)
        val count = texts().size
        ApiServer.postMessage("r1", "fan41", "m41")
        await { texts().size == count + 1 }
        idle(100)
        assertEquals(count, lastVisible(list))
    }

    @Test
    fun sendbirdReconnectEntersTheChannelAgainWhenEnteringHadFailed() {
        val f = open<CircleChatFragment>("SENDBIRD", listed = false)
        // Entering failed on the ban, so a refresh is left pending; unbanning and then a reconnect
        // make it enter and list the newest 30, m11 to m40.
        assertTrue(f.pendingRefresh != null)
        SendbirdServer.unban(channel, me)
        SendbirdServer.dropConnection()
        SendbirdServer.restoreConnection()
        await { texts(f).isNotEmpty() }
        assertEquals(range(11, 40), texts(f))
    }

    @Test
    fun onlyTheUsersMuteActsAndAMuteMissedWhileDisconnectedIsReadOnReconnect() {
        val f = open<CircleChatFragment>("SENDBIRD")
        // Another user's mute must open no dialog in the fragment.
        SendbirdServer.mute(channel, "fan1")
        idle(100)
        assertTrue(f.childFragmentManager.fragments.isEmpty())

        SendbirdServer.dropConnection()
        // A mute made while disconnected must set isUserMuted once reconnected, still without a
        // dialog.
        SendbirdServer.mute(channel, me)
        SendbirdServer.restoreConnection()
        await { f.isUserMuted }
        assertTrue(f.childFragmentManager.fragments.isEmpty())
    }

    private fun dialogTitle(f: CircleChatFragment): String {
        val dialog = f.childFragmentManager.fragments.last() as CircleDialog
        // Both mute dialogs must not be cancelable.
        assertFalse(dialog.isCancelable)
        return dialog.requireView().findViewById<android.widget.TextView>(R.id.dialog_title).text.toString()
    }

    @Test
    fun banOfAnotherUserKeepsTheScreenWhileADeletedChannelClosesIt() {
        open<CircleChatFragment>("SENDBIRD")
        // Banning someone else leaves the screen open; deleting the channel ends it.
        SendbirdServer.ban(channel, "fan1")
        idle(100)
        assertFalse(room.isFinishing)
        SendbirdServer.deleteChannel(channel)
        idle(100)
        assertTrue(room.isFinishing)
    }

    /** Past 1000 rows, a message that arrives while the newest rows show drops the 200 oldest. */
    @Test
    fun longSendbirdChatDropsItsOldestRowsWhenAMessageArrives() {
        val f = open<CircleChatFragment>("SENDBIRD", 1001)
        val adapter = f.circleChatAdapter
        // Puts every channel message into the adapter and merges, so the list passes 1000 rows
        // without paging through them; the await checks all 1001 are committed.
        SendbirdServer.getChannel(channel)!!.messages.forEach { adapter.messages.add(CircleChatAdapter.toChatData(ChatMessageViewItem(it))) }
        adapter.mergeMessages(f::onMessageListCommitted)
        await { texts(f).size == 1001 }
        idle(100)

        // The new message makes 1002 rows and the 200 oldest go, leaving 802 rows that start at
        // m201.
        ApiServer.postMessage("r1", "fan1002", "m1002")
        await { texts(f).lastOrNull() == "m1002" }
        assertEquals(listOf(802, "m201"), listOf(texts(f).size, texts(f).first()))
    }
}
