/*
 * Robolectric tests that host WebViewFragment in a plain FragmentActivity and call its
 * WebAppInterface's appBstage with JSON messages, just as the page would. After each message the
 * main looper is idled so that posted work runs. Each effect is then read back from shadows: the
 * last loaded URL, the last evaluated script (the page's answer), started activities, toasts,
 * preferences and local broadcasts. One test starts ApiServer on the bookmark's port and polls
 * with await, because its answers come back on other threads. That test restores the CircleManager
 * and CircleActivity statics afterwards.
 */
package com.elrivan.bstage.browser.ui.webview

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.action.PendingAction
import com.elrivan.bstage.browser.menu.MainMenuBottomFragment
import com.elrivan.bstage.browser.network.data.Status
import com.elrivan.bstage.browser.prefs.PreferenceUtils
import com.elrivan.bstage.browser.prefs.StickerPrefs
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.circle.CircleActivity
import com.elrivan.bstage.browser.ui.circle.CircleManager
import com.elrivan.bstage.browser.ui.circle.CircleType
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.webbridge.WebViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import world.mnetplus.talk.MainActivity
import java.io.File
import java.time.Duration

/** The stage page's bridge: each `appBstage` message of the page has its effect, and the page gets its answers. */
@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: WebViewFragment
    private lateinit var bridge: WebAppInterface
    /**
     * The bookmark's URL port, 8091, is the one ApiServer listens on in the circle test. The login
     * test checks that this same object receives the access token.
     */
    private val bookMark = BookMarkViewItem(7, "stage-1", "http://localhost:8091", "Stage One").apply { setRoomId("room-1") }

    @Before
    fun open() {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // added at once.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fragment = WebViewFragment.newInstance(bookMark)
        // commitNow runs the transaction synchronously, so the fragment's binding and WebView
        // exist for the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // This is the object registered on the WebView under BRIDGE_NAME, so calling it here is
        // the same entry point the page uses.
        bridge = shadowOf(fragment.binding.webView).getJavascriptInterface(WebViewFragment.BRIDGE_NAME) as WebAppInterface
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task due by then. The
     * default of 150 ms covers the short delays the bridge posts.
     */
    private fun idle(millis: Long = 150) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun send(json: String) {
        // The bridge's work reaches the main thread as posted tasks, so send idles before any
        // assertion reads the result.
        bridge.appBstage(json)
        idle()
    }

    /**
     * Only the latest evaluated script is visible, so each check must follow the message it
     * answers. The empty string keeps contains and startsWith from failing on null.
     */
    private fun emitted(): String = shadowOf(fragment.binding.webView).lastEvaluatedJavascript ?: ""

    /**
     * These are the preferences named after the package, where the coach mark and menu guide flags
     * are read back.
     */
    private fun prefs() = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)

    @Test
    fun thePageReportsItsStageAndLoginWhichAreKeptAndResumeThePendingAction() {
        assertEquals("http://localhost:8091", shadowOf(fragment.binding.webView).lastLoadedUrl)
        // Reporting a page start records /stage/home as the current page, which is the URL the
        // reload later loads.
        shadowOf(fragment.binding.webView).webViewClient.onPageStarted(fragment.binding.webView, "http://localhost:8091/stage/home", null)
        // The pending action is set before stageInfo arrives, so handling stageInfo is what clears
        // it.
        fragment.setPendingAction(PendingAction.JoinRoom)

        send("""{"type":"stageInfo","payload":{"stageInfo":{"stageId":"s1","bid":"b1","sessionId":"x1"},"user":{"id":"u1"},"corporationId":"c1"}}""")
        val info = fragment.getWebStageInfo()!!
        assertEquals("s1", info.getStageInfo().getStageId())
        assertEquals("u1", info.getUser().getId())
        // the room waits for a fresh login: without one the page is reloaded, and the action is done
        assertEquals(PendingAction.None, fragment.getPendingAction())
        // A reload to the started page, rather than to the bookmark's root, shows the action was
        // resumed.
        assertEquals("http://localhost:8091/stage/home", shadowOf(fragment.binding.webView).lastLoadedUrl)

        // any message carrying stageInfo updates the stage
        send("""{"type":"requestAppState","payload":{"stageInfo":{"stageId":"s1","bid":"b2","sessionId":"x2","stageHost":"h"}}}""")
        // The same info object is updated in place, so the earlier reference sees the new bid and
        // stageHost.
        assertEquals("b2", info.getStageInfo().getBid())
        assertEquals("h", info.getStageInfo().getStageHost())

        // This is the fragment-scoped WebViewModel whose bookmark list the login and logout
        // messages change.
        val model = ViewModelProvider(fragment)[WebViewModel::class.java]
        send("""{"type":"login","payload":{"accessToken":"a1","refreshToken":"r1","redirectUrl":"localhost:8091/stage"}}""")
        assertEquals("a1", model.bookMarks.single().getAccessToken())
        assertEquals("https://localhost:8091/stage", model.bookMarks.single().getUrl())
        assertEquals("a1", bookMark.getAccessToken()) // the page's own requests go with it
        // logout: the token goes, and so do the stage's sticker settings
        val app = model.getApplication<Application>()
        // commit writes synchronously. The key joins the bookmark's stage id and the user id from
        // the stageInfo message, so logout can be seen clearing it.
        PreferenceUtils.getPreferences(app).edit().putString("KEY_STICKER_ORDER_stage-1_u1", "s2|s1").commit()
        send("""{"type":"logout"}""")
        assertNull(model.bookMarks.single().getAccessToken())
        assertEquals("", StickerPrefs.getStickerOrder(app, "stage-1", "u1"))
    }

    @Test
    fun toastShareFilesAndNotificationSettingsAreTheDevices() {
        send("""{"type":"showToast","payload":{"text":"Saved!"}}""")
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast())

        send("""{"type":"shareUrl","payload":{"title":"Look","text":"at this","url":"example.com/a"}}""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Look\nat this\nhttps://example.com/a", share.getStringExtra(Intent.EXTRA_TEXT))
        // an internal link opens the app's own scheme with the whole url, its query included
        send("""{"type":"internalLink","payload":{"url":"https://example.com/p?a=1&b=2"}}""")
        // getQueryParameter returns the decoded url with both a and b, so the link was not cut at
        // the ampersand.
        assertEquals("https://example.com/p?a=1&b=2", shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("url"))

        // The data URL is written straight into the app's downloads directory. The http file is
        // handed to DownloadManager.
        send("""{"type":"fileDownload","payload":{"type":"image","files":[
            {"url":"data:text/plain;base64,aGVsbG8=","contentType":"text/plain"},
            {"url":"http://localhost:8091/files/a.png","contentType":"image/png"}]}}""")
        // single() proves that only the data URL became a local file.
        val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "").listFiles()!!.single()
        assertEquals("hello", saved.readText())
        // Either extension is accepted, since the name is derived from the text/plain content
        // type.
        assertTrue(saved.name.endsWith(".plain") || saved.name.endsWith(".txt"))
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // One request means only the http file was queued.
        assertEquals(1, downloads.requestCount)

        send("""{"type":"clickNotificationSetting"}""")
        // The settings screen is opened through the activity result registry, so it appears as a
        // started-for-result intent.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.action)
        assertEquals(activity.packageName, settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // back from the settings, the page hears the app's state
        activity.activityResultRegistry.dispatchResult(settings.requestCode, Activity.RESULT_CANCELED, null)
        idle()
        // Passing emitted() as the message shows the actual script if the prefix does not match.
        assertTrue(emitted(), emitted().startsWith("window.bstage.emit('{ \"type\" : \"appState\""))
    }

    @Test
    fun coachMarkAndMenuGuideFlagsAreKeptAndSpacesAndStickersAreBroadcast() {
        send("""{"type":"setShowCoachMark","payload":{"show":false}}""")
        // A default of true makes this fail if the key was never written.
        assertFalse(prefs().getBoolean("KEY_WEB_SHOW_COACH_MARK", true))
        send("""{"type":"isBstage"}""")
        // The isBstage answer carries the stored coach mark flag, so the false set above must
        // appear in it.
        assertTrue(emitted(), emitted().contains("\"showCoachMark\"") && emitted().contains("\"show\":false"))

        send("""{"type":"changeStage","payload":{"title":"Other stage"}}""")
        assertFalse(prefs().getBoolean("KEY_SHOW_MENU_GUIDE", true))
        // changeStage both clears the menu guide flag and shows MainMenuBottomFragment with the
        // sent title.
        val menu = activity.supportFragmentManager.fragments.filterIsInstance<MainMenuBottomFragment>().single()
        assertEquals("Other stage", menu.stageTitle)

        val received = ArrayList<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }
        // One receiver listens for both actions, so the order of received intents checks that each
        // message sends exactly its own broadcast.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, IntentFilter("bstage.browser.ACTION_RESENT_SEARCH_REFRESH").apply {
            addAction("bstage.browser.ACTION_STICKER_UPDATE")
        })
        send("""{"type":"deleteSpace","payload":{"stageInfo":{"stageId":"s9"}}}""")
        send("""{"type":"updateStickerList"}""")
        assertEquals(listOf("bstage.browser.ACTION_RESENT_SEARCH_REFRESH", "bstage.browser.ACTION_STICKER_UPDATE"), received.map { it.action })
        // The stage id from deleteSpace's stageInfo travels as the deleteSpaceId extra.
        assertEquals("s9", received[0].getStringExtra("deleteSpaceId"))

        // the menu's home goes to the app's home
        menu.requireView().findViewById<View>(R.id.menuHome).performClick()
        idle()
        // The menu's home click is posted, so the looper is idled before the started activity is
        // read.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun translationAndPurchaseAreAnsweredOnThePage() {
        send("""{"type":"translate","payload":{"action":"removeLanguages"}}""")
        send("""{"type":"translate","payload":{"action":"check","originText":"안녕하세요"}}""")
        send("""{"type":"translate","payload":{"action":"downStatus"}}""")
        // downStatus is answered first with downloading and, one idle second later, with
        // downloaded.
        assertTrue(emitted(), emitted().contains("\"type\" : \"translate\"") && emitted().contains("\"action\":\"downloading\""))
        idle(1000)
        assertTrue(emitted(), emitted().contains("\"action\":\"downloaded\""))

        // The purchase is answered on the page with response false and IAP_ERROR_UNKNOWN, echoing
        // the product id.
        send("""{"type":"iap","payload":{"iapProductId":"p1","orderNumber":"o1","recurring":false}}""")
        assertTrue(emitted(), emitted().contains("\"type\" : \"iap\""))
        assertTrue(emitted(), emitted().contains("\"response\":false") && emitted().contains("\"responseErrorType\":\"IAP_ERROR_UNKNOWN\""))
        assertTrue(emitted(), emitted().contains("\"iapProductId\":\"p1\""))
    }

    /** Idles the main looper until [done], while the service answers on OkHttp's threads. */
    private fun await(done: () -> Boolean) {
        // At most 200 rounds: 200 × 50 ms gives 10 s of looper time and 200 × 10 ms gives 2 s of
        // real sleep before failing.
        repeat(200) {
            if (done()) return
            idle(50)
            // Idling the looper does not run OkHttp's threads, so real time is given to them each
            // round.
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun aCircleRoomIsJoinedThroughTheServiceAndOpensTheRoomScreen() {
        // The port matches the bookmark's URL, so the bridge's requests reach this server.
        ApiServer.start(8091)
        try {
            // reset drops whatever an earlier start left seeded.
            ApiServer.reset()
            ApiServer.seedRoom("room-9", circleId = "c1", title = "Room", creatorId = "host", chatPlatform = "BMF")
            // room-0 is seeded as finished, for the refusal checked below.
            ApiServer.seedRoom("room-0", circleId = "c1", creatorId = "host", status = Status.FINISHED)
            ApiServer.seedCircle("c1", "host", "Host")
            send("""{"type":"stageInfo","payload":{"stageInfo":{"stageId":"s1"},"user":{"id":"u1"}}}""")
            idle(1000) // the bridge takes one circle request a second
            send("""{"type":"circleHistory","payload":{"circleId":"c1","roomId":"room-9"}}""")
            // peek does not consume the intent, so the next line can still take it.
            await { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val room = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(CircleActivity::class.java.name, room.component!!.className)
            // modeType is sent as the enum's ordinal, so -1 as the default means the extra was
            // missing.
            assertEquals(CircleType.TypeChat.ordinal, room.getIntExtra("modeType", -1))
            assertFalse(room.getBooleanExtra("isPrivateMessage", true))
            // The room and stage are handed over through CircleActivity's statics, set before the
            // activity starts.
            assertEquals("room-9", CircleActivity.baseInfo!!.id)
            assertEquals("stage-1", CircleActivity.currentBookmark.getStageId())
            assertEquals("s1", CircleActivity.currentStageInfo!!.getStageInfo().getStageId())
            assertEquals(0, CircleActivity.chatMode)

            // an ended room is refused; a circle without a room opens its history over the page, and no room screen
            idle(1100)
            // Calls the bridge without idling, since the refusal arrives after the request and
            // await waits for the toast.
            bridge.appBstage("""{"type":"circleHistory","payload":{"circleId":"c1","roomId":"room-0"}}""")
            await { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("The room has ended", ShadowToast.getTextOfLatestToast())
            idle(1100)
            send("""{"type":"circleHistory","payload":{"circleId":"c1"}}""")
            // With no roomId, the history fragment is added as a child of the fragment under
            // HISTORY_TAG.
            await { fragment.childFragmentManager.findFragmentByTag(WebViewFragment.HISTORY_TAG) != null }
            // Null proves this case started no activity.
            assertNull(shadowOf(activity).nextStartedActivityForResult)
        } finally {
            // The finally block undoes the statics this test changed, so that later tests in the
            // same JVM start without them.
            ApiServer.stop()
            CircleManager.leave()
            CircleActivity.chatMode = 3
            CircleActivity.currentStageInfo = null
        }
    }

    @Test
    fun closeToHomeStartsTheAppsHome() {
        send("""{"type":"close","payload":{"destination":"home"}}""")
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // Checks that the FLAG_ACTIVITY_CLEAR_TOP bit is set on the started intent.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(activity.isFinishing)
        // The activity finishes with RESULT_OK after starting home.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun messagesWithoutTheirPayloadFieldsDoNoHarm() {
        val types = listOf(
            "log", "login", "refreshLogin", "logout", "changeStage", "isBstage", "requestAppState", "clickNotificationSetting",
            "shareUrl", "fileDownload", "stageInfo", "circleCreate", "circle", "scrollReloadToggle", "circleHistory", "translate",
            "externalLink", "internalLink", "beforeLogin", "iap", "showToast", "joinedSpace", "deleteSpace", "setShowCoachMark",
            "updateStickerList", "unknown"
        )
        for (type in types) {
            // Each type is sent twice, with no payload and with an empty one. Nothing is idled in
            // between, so all the posted work runs in the single idle below.
            bridge.appBstage("""{"type":"$type"}""")
            bridge.appBstage("""{"type":"$type","payload":{}}""")
        }
        // The three entries lack a url, lack a content type, or lack both.
        bridge.appBstage("""{"type":"fileDownload","payload":{"files":[{},{"url":"data:,x"},{"contentType":"image/png"}]}}""")
        bridge.appBstage(null)
        idle(1000)
        assertFalse(activity.isFinishing)
        // The well-formed data URL among broken entries is still written, with the text x.
        assertTrue(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "").listFiles()!!.any { it.readText() == "x" })
    }
}
