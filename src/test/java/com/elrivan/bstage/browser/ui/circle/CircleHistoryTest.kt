/*
 * Drives CircleHistoryFragment under Robolectric through CircleBoot and ApiServer. Each test seeds
 * a circle's history on ApiServer, opens the fragment, then clicks, scrolls or changes the server.
 * It then checks the fragment's binding, its adapter list, the activities it starts and the
 * requests ApiServer recorded. setUp reseeds circle c1 with 25 posts before every test and
 * tearDown stops CircleBoot. The helpers scrollToTop and openRow move the RecyclerView and then
 * wait with await or idle, because loading pages and opening rows finish later than the scroll or
 * click that starts them.
 */
package com.elrivan.bstage.browser.ui.circle

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.GlobalConfig
import com.elrivan.bstage.browser.network.data.CircleHistoryItem
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.translate.TranslateManager
import com.elrivan.bstage.browser.ui.circle.CircleBoot.await
import com.elrivan.bstage.browser.ui.circle.CircleBoot.idle
import com.elrivan.bstage.browser.ui.circle.listener.FloatingClickListener
import com.elrivan.bstage.browser.ui.webview.WebViewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import translation.TranslationEngine

/** A circle's history as the stage page opens it (WebViewFragment.openCircleRoom without a room), over the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class CircleHistoryTest {

    @Before
    fun setUp() {
        CircleBoot.start()
        // userType is static on CircleActivity and survives between tests, so each test resets it
        // to 0 before any screen reads it.
        CircleActivity.userType = 0
        // Posts are given newest first, "post 25" down to "post 1". The first page the tests see
        // is the 20 posts from 25 down to 6, so a page holds 20 here.
        ApiServer.seedCircle("c1", "star", "Mina", history = (25 downTo 1).map { "post $it" })
    }

    @After
    fun tearDown() = CircleBoot.stop()

    /**
     * Reads the messages in adapter order. With the reversed layout, index 0 is the newest post,
     * drawn at the bottom.
     */
    private fun texts(f: CircleHistoryFragment) = f.historyAdapter.currentList.map { it.message }

    /**
     * Counts only page fetches, whose paths end in "/histories", and not VOD lookups or log
     * events.
     */
    private fun historyRequests() = ApiServer.requests().count { it.path.endsWith("/histories") }

    /** Scrolled to the oldest row shown (the top of the reversed list), the list asks for the next page. */
    private fun scrollToTop(f: CircleHistoryFragment) {
        // A scroll of -1,000,000 px is far beyond this list's height, so the smooth scroll stops
        // at the top edge.
        f.binding.list.smoothScrollBy(0, -1_000_000)
        // Both conditions are needed. The scroll settles before the page it triggered has arrived,
        // and only isLoading shows when that request has ended.
        await { f.binding.list.scrollState == RecyclerView.SCROLL_STATE_IDLE && !f.isLoading }
        idle(100) // the list's diff
    }

    private fun openRow(f: CircleHistoryFragment, index: Int) {
        // scrollToPosition and idle bind the row first, because findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        f.binding.list.scrollToPosition(index)
        idle()
        f.binding.list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // Gives the click's asynchronous work time to begin before the caller waits on its result.
        idle(100)
    }

    @Test
    fun historyShowsNewestAtTheBottomPagesUpToTheLastAndItsButtonsWork() {
        val f = CircleBoot.openHistory("c1")
        // The seeded nickname "Mina" fills both the header name and the tag.
        assertEquals("Mina", f.binding.nickName.text.toString())
        assertEquals("Mina", f.binding.userNameTagE.text.toString())
        assertTrue((f.binding.list.layoutManager as LinearLayoutManager).reverseLayout)
        // First page: 20 rows, from "post 25" at index 0 to "post 6".
        assertEquals((25 downTo 6).map { "post $it" }, texts(f))

        scrollToTop(f)
        // The second page adds posts 5 to 1, and the fragment marks it as the last page.
        assertEquals((25 downTo 1).map { "post $it" }, texts(f))
        assertTrue(f.isLastPage)
        scrollToTop(f)
        // The second scroll at the last page sends nothing, so there are only two fetches: the
        // first page and the rest.
        assertEquals(2, historyRequests())

        // share: the page; follow: on, with its icon
        f.binding.shareButton.performClick()
        // Share starts a chooser. nextStartedActivity also consumes it from the shadow's queue.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(f.requireActivity()).nextStartedActivity.action)
        f.binding.translateButton.performClick()
        // In this layout translateButton follows the circle: the click stores the favorite in
        // prefs and swaps the icon to the active follow drawable.
        assertTrue(GlobalConfig.Prefs.isFavorite(f.requireContext()))
        assertEquals(R.drawable.circle_follow_view_button_active, shadowOf(f.binding.translateButton.drawable).createdFromResId)

        // the translate toggles reach the host
        val calls = ArrayList<String>()
        // Delegating to the existing listener keeps its other callbacks. Only the two translate
        // callbacks are replaced, so calls records just what the view model's observers pass on.
        f.historyListener = object : FloatingClickListener by f.historyListener!! {
            override fun onTranslateButtonClicked(enabled: Boolean) { calls += "auto $enabled" }
            override fun onTranslateHistoryListClicked(enabled: Boolean) { calls += "other $enabled" }
        }
        f.viewModel.autoTranslateEnable.value = "en"
        f.viewModel.otherTranslateEnable.value = ""
        // No idle is needed, because the observers run at once. The non-empty "en" maps to true
        // and the empty string maps to false.
        assertEquals(listOf("auto true", "other false"), calls)
    }

    @Test
    fun aTranslationModelsDownloadShowsTheSpinnerInTheButtonsPlaceUntilItEnds() {
        val f = CircleBoot.openHistory("c1")
        // Deleting the models makes the next translation download one first.
        TranslationEngine.deleteModels()
        TranslateManager.getInstance().requestTranslateText("t1", "안녕하세요", null) {}
        // While the download runs, the spinner takes the button's place.
        assertEquals(View.VISIBLE, f.binding.translateProgress.visibility)
        assertEquals(View.GONE, f.binding.translateButton.visibility)
        // Letting downloadMillis pass ends the download, and the views swap back.
        idle(TranslationEngine.downloadMillis)
        assertEquals(View.GONE, f.binding.translateProgress.visibility)
        assertEquals(View.VISIBLE, f.binding.translateButton.visibility)
    }

    @Test
    fun aRowOpensItsRecordedVideoWithTheTokenOnlyWhileTheServiceHasIt() {
        val f = CircleBoot.openHistory("c1")
        val activity = shadowOf(f.requireActivity())
        // Row 0 is the newest post, "post 25".
        openRow(f, 0)
        await { activity.peekNextStartedActivity() != null }
        val intent = activity.nextStartedActivity
        assertEquals(CircleHistoryVodActivity::class.java.name, intent.component?.className)
        @Suppress("DEPRECATION")
        val item = intent.getSerializableExtra("historyItem") as CircleHistoryItem
        assertEquals("post 25", item.message)
        // The path is built as ApiServer.baseUrl, then VOD, then "/c1-h25/manifest.mpd", which
        // ties row 0 to history c1-h25.
        assertEquals("${ApiServer.baseUrl}${ApiServer.VOD}/c1-h25/manifest.mpd", item.video?.dashPath)
        assertTrue(intent.getStringExtra("token")!!.contains("\"token\":\"drm-token-c1-h25-"))
        assertEquals("stage-1", (intent.getSerializableExtra("bookMarkViewItem") as com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem).stageId)
        // Opening a recorded video also sends a log event naming HISTORY_VOD.
        await { ApiServer.logEvents().any { it.contains("HISTORY_VOD") } }

        // Row 1, "post 24", stays in the list but its history is gone on the server, so its VOD
        // lookup finds nothing.
        ApiServer.removeHistory("c1", "c1-h24")
        openRow(f, 1)
        await { ApiServer.requests().any { it.path.endsWith("/c1-h24/vod") } }
        // The extra 200 ms leaves room for a late start before the queue is checked as empty.
        idle(200)
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun aPostWithoutAVideoOpensNothing() {
        // Circle c3 has one post whose video preset is null.
        ApiServer.seedCircle("c3", "star", history = listOf("text only"), videoPreset = null)
        val f = CircleBoot.openHistory("c3")
        openRow(f, 0)
        await { ApiServer.requests().any { it.path.endsWith("/c3-h1/vod") } }
        idle(200)
        // The parent manager still holds only the history, so no player fragment was added.
        assertEquals(listOf(CircleHistoryFragment::class.java), f.parentFragmentManager.fragments.map { it.javaClass })
    }

    @Test
    fun aFailedPageKeepsItsCursorSoTheNextScrollAsksAgain() {
        val f = CircleBoot.openHistory("c1")
        // With the server stopped, the second page request fails.
        ApiServer.stop()
        scrollToTop(f)
        // The cursor stays where the first page of 20 left it and isLastPage stays false, which
        // lets the next scroll send the same request again.
        assertEquals("20", f.cursor)
        assertFalse(f.isLastPage)
        // Restarting on CircleBoot.PORT keeps ApiServer.baseUrl pointing at the running server.
        ApiServer.start(CircleBoot.PORT)
        scrollToTop(f)
        // The retry loads posts 5 to 1 once: 20 plus 5 rows, with no duplicates.
        assertEquals(25, texts(f).size)
    }

    @Test
    fun theCreatorIsTheStarOfTheOwnHistoryWhoseButtonNeverFollowsButFollowsInAnothers() {
        ApiServer.seedCircle("c2", "other", history = listOf("hi"))
        // User "star" created c1, so in c1 the click neither follows nor changes the icon. In c2,
        // created by "other", the same click follows.
        val f = CircleBoot.openHistory("c1", userId = "star")
        f.binding.translateButton.performClick()
        assertFalse(GlobalConfig.Prefs.isFavorite(f.requireContext()))
        assertEquals(R.drawable.ic_circle_history_translate, shadowOf(f.binding.translateButton.drawable).createdFromResId)
        val other = CircleBoot.openHistory("c2", userId = "star")
        other.binding.translateButton.performClick()
        assertTrue(GlobalConfig.Prefs.isFavorite(other.requireContext()))
    }

    @Test
    fun aHistoryOpenedOverARoomStillOpenLeavesTheRoomsViewerAViewer() {
        ApiServer.seedRoom("r1", "circle-1", "Room", "host", chatPlatform = "BMF", stageId = "stage-1")
        ApiServer.seedCircle("c2", "guest", history = listOf("hi"))
        val room = CircleBoot.openRoom("r1").get()
        CircleBoot.openHistory("c2", userId = "guest")
        // a viewer leaves at once (a host would be asked first), as a viewer
        @Suppress("DEPRECATION")
        room.onBackPressed()
        // The room finishes at once, with no confirmation step.
        assertTrue(room.isFinishing)
        await { ApiServer.requests().any { it.path.endsWith("/rooms/r1/leave") } }
        // The room's leave call reports host false, even though another history was opened over
        // the room.
        assertTrue(ApiServer.requests().last { it.path.endsWith("/leave") }.body.contains("\"host\":false"))
    }

    /** The page's screen re-created by the system (a theme change, say): the sheet, whose history lost its circle, closes. */
    @Test
    fun aScreenRecreatedByTheSystemClosesTheHistorysSheet() {
        CircleBoot.openHistory("c1")
        // recreate returns a controller whose get() is the new activity instance, not the one that
        // was opened.
        val screen = CircleBoot.opened.last().recreate().get() as FragmentActivity
        idle()
        val page = screen.supportFragmentManager.fragments.single() as WebViewFragment
        // The new page has no history child under HISTORY_TAG.
        assertNull(page.childFragmentManager.findFragmentByTag(WebViewFragment.HISTORY_TAG))
    }
}
