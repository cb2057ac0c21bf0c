/*
 * Drives CircleActivity through whole user flows. Each test seeds ApiServer, opens the screen with
 * CircleBoot.openRoom, acts on its views, and then checks both the screen and what ApiServer,
 * FirestoreServer or SendbirdServer recorded. Results that arrive later are checked with
 * CircleBoot.await. idle lets queued work run before a check that something did not happen.
 */
package com.elrivan.bstage.browser.ui.circle

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.network.data.StickerDetailResponse
import com.elrivan.bstage.browser.prefs.PreferenceUtils
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.bottomsheet.WebViewBottomSheet
import com.elrivan.bstage.browser.ui.circle.CircleBoot.await
import com.elrivan.bstage.browser.ui.circle.CircleBoot.idle
import com.elrivan.bstage.browser.ui.dialog.CircleAlertDialog
import com.elrivan.bstage.browser.ui.webview.WebViewFragment
import com.google.firebase.firestore.standin.FirestoreServer
import com.sendbird.android.standin.SendbirdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/** The room screen (CircleActivity) opened as the stage page opens it, over the API, Firestore and chat stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CircleActivityTest {

    /**
     * CircleBoot.start runs before every test and CircleBoot.stop after it, so the two always come
     * in pairs around one test.
     */
    @Before
    fun setUp() = CircleBoot.start()

    @After
    fun tearDown() = CircleBoot.stop()

    /** Room r1 of stage-1 on the service's own chat, with one message; the test user is "guest". */
    private fun seed(creatorId: String = "host", showStore: Boolean = false) {
        // One set, set-1, holding stickers st-1 and st-2 for stage-1 in English. showStore decides
        // whether the store's plus tab appears: plusButtonsShown counts 0 without it and 1 with
        // it.
        ApiServer.seedStickers("stage-1", "en", listOf(StickerDetailResponse("set-1", "Set", "tab.png",
            items = listOf(StickerDetailResponse.StickerItem("st-1", "a.png"), StickerDetailResponse.StickerItem("st-2", "b.png")))), showStore)
        // The default creator "host" is not the test user "guest", so the user enters as a viewer;
        // passing "guest" makes the user the host. The theme colour and the message "hello" are
        // what later checks look for.
        ApiServer.seedRoom("r1", "circle-1", "Room", creatorId, theme = "#FF3366", chatPlatform = "BMF", stageId = "stage-1",
            messages = listOf(ApiServer.SeedMessage("fan", "hello")))
    }

    /**
     * Matches only the end of the path, so the host and any base path in front do not matter; a
     * single matching POST is enough.
     */
    private fun posted(path: String) = ApiServer.requests().any { it.method == "POST" && it.path.endsWith(path) }

    /**
     * Casts to CircleBmfChatFragment, so it works only for rooms seeded with chatPlatform BMF; the
     * SENDBIRD tests read SendbirdServer channels instead.
     */
    private fun chatOf(room: CircleActivity) = room.supportFragmentManager.findFragmentById(R.id.containerChat) as CircleBmfChatFragment

    /**
     * The messages the chat adapter currently holds, skipping rows without a baseMessage, so
     * checks see what the list shows rather than what the server stored.
     */
    private fun listed(chat: CircleBaseChatFragment) = chat.circleChatAdapter!!.currentList.mapNotNull { it.baseMessage }

    /**
     * Registers a receiver for the refresh broadcast and returns a reader of its count. It must be
     * called before the room opens or leaves, because earlier broadcasts are not counted.
     */
    private fun refreshes(): () -> Int {
        var count = 0
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                count++
            }
        }, IntentFilter("bstage.browser.ACTION_WEBVIEW_REFRESH"))
        return { count }
    }

    /**
     * Collects the text of every TextView under the view, depth first, so a notice can be found
     * anywhere in the window without knowing its id.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The normal exit: a leave request for r1, the activity finishing with RESULT_OK and
     * finishType 1, and exactly one refresh broadcast. Without an entrance, the screen instead
     * gives finishType 2 and no broadcast.
     */
    private fun assertLeft(room: CircleActivity, refreshed: () -> Int) {
        await { posted("/rooms/r1/leave") }
        assertTrue(room.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(room).resultCode)
        assertEquals(1, shadowOf(room).resultIntent.getIntExtra("finishType", 0))
        assertEquals(1, refreshed())
    }

    @Test
    fun viewerEntersInChatModeFollowsTheRoomDocumentsAndLeavesByBack() {
        seed()
        // A pending ask for r1 with a future time, so that the later askData check has something
        // to find.
        ApiServer.seedAsk("r1", "2030-01-01T00:00:00Z")
        val refreshed = refreshes()
        val controller = CircleBoot.openRoom("r1")
        val room = controller.get()
        // one join: the screen goes on with the entrance that the page's join gave
        assertEquals(1, ApiServer.requests().count { it.method == "POST" && it.path.endsWith("/rooms/r1/join") })

        val fm = room.supportFragmentManager
        assertEquals(CircleType.TypeChat, (fm.findFragmentById(R.id.containerTop) as TopFragment).mode)
        assertTrue(fm.findFragmentById(R.id.containerStarChat) is CircleStarBmfChatFragment)
        await { listed(chatOf(room)).any { it.message == "hello" } }
        assertEquals(View.VISIBLE, room.binding.containerStarChat.visibility)
        assertEquals(View.VISIBLE, room.binding.containerChat.visibility)
        assertEquals(Color.parseColor("#FF3366"), (room.binding.themeBackground.background as ColorDrawable).color)
        assertEquals("1", room.binding.totalCount.text.toString())
        // another enters: the bar and the top bar follow the count
        ApiServer.room("r1")!!.participants.add("fan")
        CircleActivity.refreshRoom(room, true)
        await { room.binding.totalCount.text.toString() == "2" }
        val top = (fm.findFragmentById(R.id.containerTop) as TopFragment).binding!!.topParticipantCount
        assertEquals(room.getString(R.string.circle_top_participants, 2), top.text.toString())

        assertNotNull(room.askData)
        val changed = Date(1_700_000_000_000)
        // Writing lastModeChangedAt to the room's sync document has to reach room.firestoreData,
        // which shows that the open screen follows that document.
        FirestoreServer.updateDocument("${ApiServer.SYNC_COLLECTION}/r1", mapOf("lastModeChangedAt" to changed))
        await { room.firestoreData?.lastModeChangedAt == changed }

        @Suppress("DEPRECATION")
        room.onBackPressed()
        assertLeft(room, refreshed)
        // After destroy, no listener is left on the sync document or on the ask document, whose id
        // joins the stage id and the room id as stage-1-r1.
        controller.pause().stop().destroy()
        assertEquals(0, FirestoreServer.listenerCount("${ApiServer.SYNC_COLLECTION}/r1"))
        assertEquals(0, FirestoreServer.listenerCount("${ApiServer.ASK_COLLECTION}/stage-1-r1"))
    }

    @Test
    fun withoutAnEntranceTheScreenFinishesAtOnceWithoutRefreshing() {
        val refreshed = refreshes()
        // Built without openRoom, so the screen has no entrance; it finishes during setup with
        // finishType 2.
        val room = CircleBoot.track(Robolectric.buildActivity(CircleActivity::class.java).setup()).get()
        assertTrue(room.isFinishing)
        assertEquals(2, shadowOf(room).resultIntent.getIntExtra("finishType", 0))
        // Gives any late refresh broadcast or join request time to show up before the checks that
        // none did.
        idle(100)
        assertEquals(0, refreshed())
        assertTrue(ApiServer.requests().none { it.path.endsWith("/join") })
    }

    @Test
    fun hostLeavesOnlyAfterConfirming() {
        seed(creatorId = "guest")
        val refreshed = refreshes()
        val room = CircleBoot.openRoom("r1").get()
        // Each back press opens a new dialog_circle dialog, so the helper looks it up again after
        // every press.
        fun ask(): CircleAlertDialog {
            @Suppress("DEPRECATION")
            room.onBackPressed()
            idle()
            return room.supportFragmentManager.findFragmentByTag("dialog_circle") as CircleAlertDialog
        }
        ask().requireView().findViewById<View>(R.id.alertCancel).performClick()
        idle(100)
        assertFalse(room.isFinishing)
        assertFalse(posted("/rooms/r1/leave"))

        ask().requireView().findViewById<View>(R.id.alertConfirm).performClick()
        assertLeft(room, refreshed)
        // A confirmed leave tells the server that the user left as host, through "host":true in
        // the request body.
        assertTrue(ApiServer.requests().last { it.path.endsWith("/leave") }.body.contains("\"host\":true"))
    }

    @Test
    fun messagesGoByImeButtonReplyStickerAndPhoto() {
        seed()
        val room = CircleBoot.openRoom("r1").get()
        val b = room.binding
        val chat = chatOf(room)
        await { listed(chat).any { it.message == "hello" } }
        // Waits until the last message on ApiServer and the last row in the chat both carry the
        // given type and, when one is given, the text. A send counts only once it is both stored
        // and shown.
        fun sent(type: String, text: String? = null) = await {
            val last = ApiServer.messages("r1").last()
            last.type == type && (text == null || last.message == text) && listed(chat).last().customType == type &&
                (text == null || listed(chat).last().message == text)
        }

        b.etChat.setText("by ime")
        b.etChat.onEditorAction(EditorInfo.IME_ACTION_DONE)
        sent("TEXT", "by ime")
        b.etChat.setText("by button")
        b.buttonChatSend.performClick()
        sent("TEXT", "by button")
        assertEquals("", b.etChat.text.toString())

        // Replying shows the quoted message above the input, and sending the answer hides the
        // reply bar again.
        room.showReplyMessage(listed(chat).first { it.message == "hello" })
        assertEquals(View.VISIBLE, b.layoutReply.visibility)
        assertTrue(b.replyText.text.contains("hello"))
        b.etChat.setText("answer")
        b.buttonChatSend.performClick()
        sent("TEXT", "answer")
        assertEquals(View.GONE, b.layoutReply.visibility)

        // the sticker panel: tabs and grid from the stage's list, a preview that closes, then a sticker sent
        b.buttonEmoticon.performClick()
        idle()
        assertEquals(View.VISIBLE, b.emoticonContainer.visibility)
        assertEquals(0, plusButtonsShown(b.emoticonContainer)) // no store offered
        // Tabs and grid both end in null entries: one set of two stickers gives one tab plus a
        // null, and one grid row of four slots with st-1, st-2 and two nulls.
        assertEquals(listOf("set-1", null), (b.rvEmoticonTab.adapter as CircleEmoticonTabAdapter).tabItems.map { it?.stickerId })
        assertEquals(listOf("st-1", "st-2", null, null), (b.rvSticker.adapter as CircleEmoticonAdapter).items.map { it?.id })
        b.rvSticker.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(View.VISIBLE, b.layoutEmoticonPreview.visibility)
        b.buttonSelectedEmoticonClose.performClick()
        assertEquals(View.GONE, b.layoutEmoticonPreview.visibility)
        assertNull(room.selectedEmoticon)
        b.rvSticker.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        b.buttonChatSend.performClick()
        sent("EMOTICON")
        // Sending a sticker also reports the use of st-2 and closes the panel.
        assertTrue(posted("/stickers/items/st-2/use"))
        assertEquals(View.GONE, b.emoticonContainer.visibility)

        // a photo from the picker
        pickPhoto(room)
        sent("IMAGE")
        assertTrue(posted("/rooms/r1/messages/media"))
    }

    /** The photo button, with storage granted: the picker opens and gives back a photo. */
    private fun pickPhoto(room: CircleActivity) {
        // A three-byte file in the cache is the photo; its file Uri comes back as the picker's
        // result.
        val photo = File(room.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(room.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        room.binding.photoContainer.performClick()
        idle()
        val pick = shadowOf(room).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    private fun plusButtonsShown(view: View): Int = when {
        // isShown is true only when the view and all its ancestors are visible, so a plus tab
        // inside a hidden container is not counted.
        view.id == R.id.iconEmoticonTabPlus && view.isShown -> 1
        view is ViewGroup -> (0 until view.childCount).sumOf { plusButtonsShown(view.getChildAt(it)) }
        else -> 0
    }

    @Test
    fun onASendbirdRoomTheSendButtonComesBackAsTextIsTypedAndAPhotoGoes() {
        ApiServer.seedRoom("r2", creatorId = "host", chatPlatform = "SENDBIRD")
        val room = CircleBoot.openRoom("r2").get()
        val b = room.binding
        val channel = CircleManager.requireBaseInfo().chat.channelId
        b.etChat.setText("first")
        b.buttonChatSend.performClick()
        b.etChat.setText("second")
        // Once text is typed again after a send, the send button is shown and selected.
        assertTrue(b.buttonChatSend.isShown)
        assertTrue(b.buttonChatSend.isSelected)

        pickPhoto(room)
        await { SendbirdServer.getChannel(channel)!!.messages.any { it.customType == "IMAGE" } }
    }

    @Test
    fun blankInputSendsNothing() {
        ApiServer.seedRoom("r2", creatorId = "host", chatPlatform = "SENDBIRD")
        val room = CircleBoot.openRoom("r2").get()
        val channel = CircleManager.requireBaseInfo().chat.channelId
        room.binding.etChat.setText(" ")
        room.binding.etChat.onEditorAction(EditorInfo.IME_ACTION_DONE)
        room.binding.buttonChatSend.performClick()
        room.binding.etChat.setText("after")
        room.binding.buttonChatSend.performClick()
        // Waiting for the first message and then idling lets any extra send arrive, so the exact
        // list proves that the blank input sent nothing.
        await { SendbirdServer.getChannel(channel)!!.messages.isNotEmpty() }
        idle(100)
        assertEquals(listOf("after"), SendbirdServer.getChannel(channel)!!.messages.map { it.message })
    }

    @Test
    fun stickerTabsFollowTheSavedOrderAndHiddenSetsAndReloadOnUpdate() {
        ApiServer.seedRoom("r1", creatorId = "host", chatPlatform = "BMF", stageId = "stage-1")
        val room = CircleBoot.openRoom("r1").get()
        val b = room.binding
        // no sticker sets and no store: no emoticon button
        assertEquals(View.INVISIBLE, b.buttonEmoticon.visibility)

        fun set(id: String, vararg items: String) = StickerDetailResponse(id, id, "$id.png", items = items.map { StickerDetailResponse.StickerItem(it, "$it.png") })
        ApiServer.seedStickers("stage-1", "en", listOf(set("s1", "a"), set("s2", "b", "c", "d", "e", "f"), set("s3", "g"), set("s4", "h"), set("s5")))
        // Saved order s2 then s1, and hidden set s3, under keys that include the stage id; the
        // broadcast then makes the screen reload its sets.
        PreferenceUtils.getPreferences(room).edit().putString("KEY_STICKER_ORDER_stage-1_", "s2|s1").putString("KEY_STICKER_HIDDEN_stage-1_", "s3").commit()
        LocalBroadcastManager.getInstance(room).sendBroadcast(Intent("bstage.browser.ACTION_STICKER_UPDATE"))
        await { b.rvEmoticonTab.adapter != null }
        assertEquals(View.VISIBLE, b.buttonEmoticon.visibility)
        val tabs = (b.rvEmoticonTab.adapter as CircleEmoticonTabAdapter).tabItems
        // unsaved sets first, then the saved order; hidden and empty sets get no tab; each set starts a grid row
        assertEquals(listOf("s4", "s2", "s1", null), tabs.map { it?.stickerId })
        // Each set starts a row of four slots. s4 has one sticker, so it starts at 0 and fills 0
        // to 3. s2 has five, so it starts at 4 and takes two rows up to 11. s1 starts at 12.
        assertEquals(listOf(0, 4, 12), tabs.filterNotNull().map { it.sort })
        assertEquals(listOf(true, false, false), tabs.filterNotNull().map { it.selected })
        assertEquals(listOf("h", null, null, null, "b", "c", "d", "e", "f", null, null, null, "a", null, null, null),
            (b.rvSticker.adapter as CircleEmoticonAdapter).items.map { it?.id })
        assertEquals(View.GONE, b.txtStickerEmpty.visibility)
    }

    @Test
    fun chatFoldsKeyboardAndPanelTakeTurnsFullScreenHidesTheChatAndBannersShowAndHide() {
        seed()
        val room = CircleBoot.openRoom("r1").get()
        val b = room.binding
        val chat = chatOf(room)
        val expanded = b.containerChat.layoutParams.height

        b.layoutChatHidden.performClick()
        assertFalse(chat.isExpanded())
        assertEquals(room.getString(R.string.p00195), b.chatTitle.text.toString())
        // Folded, the chat container keeps a height of 1 rather than 0, and the title switches to
        // the folded string.
        assertEquals(1, b.containerChat.layoutParams.height)
        b.layoutChatHidden.performClick()
        assertTrue(chat.isExpanded())
        assertEquals(room.getString(R.string.p00194), b.chatTitle.text.toString())
        assertEquals(expanded, b.containerChat.layoutParams.height)
        room.toggleChatLayout(true)
        // toggleChatLayout(true) collapses the title row to height 0, and false restores the
        // chat's expanded height.
        assertEquals(0, b.chatTitleContainer.layoutParams.height)
        room.toggleChatLayout(false)
        assertEquals(expanded, b.containerChat.layoutParams.height)

        // the sticker panel and the keyboard take turns; back closes both
        val ime = shadowOf(room.getSystemService(InputMethodManager::class.java))
        // The first tap opens the panel with the dim and no keyboard; the second tap swaps them,
        // showing the keyboard and focusing the input.
        b.buttonEmoticon.performClick()
        assertEquals(View.VISIBLE, b.emoticonContainer.visibility)
        assertEquals(View.VISIBLE, b.vKeyboardBackgroundDim.visibility)
        assertFalse(ime.isSoftInputVisible)
        b.buttonEmoticon.performClick()
        assertTrue(ime.isSoftInputVisible)
        assertTrue(b.etChat.isFocused)
        // Back closes the panel and the dim but does not leave the room.
        @Suppress("DEPRECATION")
        room.onBackPressed()
        assertEquals(View.GONE, b.emoticonContainer.visibility)
        assertEquals(View.GONE, b.vKeyboardBackgroundDim.visibility)
        assertFalse(room.isFinishing)

        // full screen hides the chat
        room.viewModel.isFullScreen.value = true
        // The change to isFullScreen is applied at once, so chatPanel is already GONE at this
        // check.
        assertEquals(View.GONE, b.chatPanel.visibility)
        room.viewModel.isFullScreen.value = false
        assertEquals(View.VISIBLE, b.chatPanel.visibility)

        // live alert, network and reconnect banners
        room.showBannerAlert(2, true, message = "Live soon")
        room.showBannerAlert(3, true, Color.RED)
        room.showBannerAlert(4, true)
        // Banner 2 carries the given message, banner 3 the given colour, and banner 4 is the
        // reconnect progress; passing false hides each one.
        assertEquals("Live soon", b.tvLiveAlert.text.toString())
        assertEquals(Color.RED, b.layoutLiveNetworkAlert.cardBackgroundColor.defaultColor)
        listOf(b.layoutLiveAlert, b.layoutLiveNetworkAlert, b.clReconnectProgress).forEach { assertEquals(View.VISIBLE, it.visibility) }
        (2..4).forEach { room.showBannerAlert(it, false) }
        listOf(b.layoutLiveAlert, b.layoutLiveNetworkAlert, b.clReconnectProgress).forEach { assertEquals(View.GONE, it.visibility) }
    }

    @Test
    fun plusButtonKeepsTheStageAndSaysSo() {
        seed()
        val room = CircleBoot.openRoom("r1").get()
        room.binding.buttonPlus.performClick()
        // The plus button keeps r1 as a bookmark for guest, shows the confirmation text somewhere
        // in the window, and logs plusBtn.
        await { "r1" in ApiServer.bookmarks("guest") }
        await { "Added to My Stage." in texts(room.window.decorView) }
        await { ApiServer.logEvents().any { "plusBtn" in it } }
    }

    @Test
    fun stickerStoreOpensItsThemedPageInTheSheetAndBackWalksItsHistory() {
        seed(showStore = true)
        val room = CircleBoot.openRoom("r1").get()
        room.binding.buttonEmoticon.performClick()
        idle()
        assertEquals(1, plusButtonsShown(room.binding.emoticonContainer))
        room.binding.iconEmoticonTabPlus.performClick()
        idle()
        val sheet = room.supportFragmentManager.findFragmentByTag("bs_webview") as WebViewBottomSheet
        val page = sheet.childFragmentManager.fragments.filterIsInstance<WebViewFragment>().single()
        val web = shadowOf(page.binding.webView)
        // The page address is built from the stage host, Constants.THEME_PARAM and the theme
        // LIGHT, followed by sourceType POP and sourceId r1.
        assertEquals("http://localhost:8091/sticker/store?theme=LIGHT&sourceType=POP&sourceId=r1", web.lastLoadedUrl)
        await { ApiServer.logEvents().any { "goStickerStoreBtn" in it } }

        // Two history entries let back go back once. The first back calls goBack and the sheet
        // stays open; with the page now on its first entry, the next back closes the sheet.
        web.pushEntryToHistory("http://localhost:8091/sticker/store?theme=LIGHT&sourceType=POP&sourceId=r1")
        web.pushEntryToHistory("http://localhost:8091/sticker/item/1")
        (sheet.dialog as androidx.activity.ComponentDialog).onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(1, web.goBackInvocations)
        assertTrue(sheet.dialog!!.isShowing)
        (sheet.dialog as androidx.activity.ComponentDialog).onBackPressedDispatcher.onBackPressed()
        idle()
        assertNull(room.supportFragmentManager.findFragmentByTag("bs_webview"))
    }

    @Test
    fun screenCaptureAlertsAndLogsAndEventsReachTheLogSetting() {
        seed()
        val room = CircleBoot.openRoom("r1").get()
        room.onScreenCaptured()
        assertEquals(room.getString(R.string.circle_capture_alert), ShadowToast.getTextOfLatestToast())
        await { ApiServer.logEvents().any { "popCaptureAlert" in it } && ApiServer.logEvents().any { "SCREEN_CAPTURE" in it } }
        // an event without a stage host goes to log_base_url
        room.binding.etChat.clearFocus()
        // Focus has to move onto the input for CHAT_CREATE to be logged, which is why it is
        // cleared first.
        room.binding.etChat.requestFocus()
        await { ApiServer.logEvents().any { "CHAT_CREATE" in it } }
        assertTrue(ApiServer.requests().any { it.path == "/svc/log/v1/events" })
    }
}
