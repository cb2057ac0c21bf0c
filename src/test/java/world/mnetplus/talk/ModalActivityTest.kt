/*
 * Tests ModalActivity, the screen that MainActivity's page opens, from its start to the result it
 * hands back. openModal has the page's bridge ask for the modal. It then takes the intent
 * MainActivity started for a result, records its request code and builds the modal from that
 * intent. returnResult feeds the finished modal's result code and intent through MainActivity's
 * activity result registry under that code, so the main page acts on them. Because each openModal
 * overwrites requestCode, returnResult must pair with the modal opened last.
 */
package world.mnetplus.talk

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import world.mnetplus.talk.AppBoot.bridge
import world.mnetplus.talk.AppBoot.idle
import world.mnetplus.talk.AppBoot.loaded
import world.mnetplus.talk.AppBoot.notifications
import world.mnetplus.talk.AppBoot.script
import world.mnetplus.talk.aos.R

@RunWith(RobolectricTestRunner::class)
class ModalActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the request code of the last modal opened; it is zero before any modal opens.
     */
    private var requestCode = 0

    /** The page of a ready MainActivity opens the modal; Android starts it from the intent that MainActivity gave. */
    private fun openModal(main: MainActivity, title: String?, showClose: Boolean): ActivityController<ModalActivity> {
        bridge(main).openModal("http://localhost:8080/notice", title, showClose)
        val started = shadowOf(main).nextStartedActivityForResult
        requestCode = started.requestCode
        return Robolectric.buildActivity(ModalActivity::class.java, started.intent).setup().also { idle() }
    }

    /** The modal's result, as Android hands it back to MainActivity (the last modal opened). */
    private fun returnResult(main: MainActivity, modal: ModalActivity) {
        // A result is only dispatched once the modal is finishing, as Android would do.
        assertTrue(modal.isFinishing)
        main.activityResultRegistry.dispatchResult(requestCode, shadowOf(modal).resultCode, shadowOf(modal).resultIntent)
        idle()
    }

    @Test
    fun thePageOpensTheModalWhoseBackWalksHistoryThenPagesThenCloses() {
        val main = AppBoot.readyMain().get()
        val modal = openModal(main, "Notice", true).get()
        assertEquals("http://localhost:8080/notice", loaded(modal))
        assertEquals("Notice", modal.findViewById<android.widget.TextView>(R.id.title_text_view).text.toString())
        assertEquals(View.VISIBLE, modal.findViewById<View>(R.id.close_button).visibility)

        // back asks the page first; its answer lets the app go back
        val first = modal.webView!!
        shadowOf(first).setCanGoBack(true)
        // Back does not go back directly: it runs appCanGoBack() in the page, and the web view
        // goes back only when the bridge answers true.
        modal.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(script(modal)!!.contains("appService.appCanGoBack()"))
        bridge(modal).appCanGoBack(true)
        assertEquals(1, shadowOf(first).goBackInvocations)

        // a window that the page opened is stacked on top, then back removes it
        shadowOf(first).setCanGoBack(false)
        val window = first.WebViewTransport()
        // This simulates the page opening a new window. The transport in the message receives the
        // new view, and the modal stacks it on top in pages.
        shadowOf(first).webChromeClient.onCreateWindow(first, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, window))
        assertEquals(2, modal.pages.size)
        // With two pages, back drops the top one instead of asking the page, and the modal stays
        // open.
        modal.onBackPressed()
        assertEquals(listOf(first), modal.pages)
        assertFalse(modal.isFinishing)

        // With one page left and no history, back blanks the view and finishes with RESULT_OK and
        // shouldFetchMsg set to false.
        modal.onBackPressed()
        assertEquals("about:blank", loaded(modal))
        assertEquals(Activity.RESULT_OK, shadowOf(modal).resultCode)
        assertFalse(shadowOf(modal).resultIntent.getBooleanExtra("shouldFetchMsg", true))
    }

    @Test
    fun anAnswerThatNobodyAskedForIsIgnored() {
        val modal = openModal(AppBoot.readyMain().get(), "Notice", true).get()
        // No back press came first, so this answer finds no pending question and is ignored.
        bridge(modal).appCanGoBack(true)
        assertFalse(modal.isFinishing)
    }

    @Test
    fun theModalHidesWhatItWasNotGiven() {
        val main = AppBoot.readyMain().get()
        val titled = openModal(main, "Notice", false).get()
        assertEquals(View.INVISIBLE, titled.findViewById<View>(R.id.close_button).visibility)
        assertEquals(View.VISIBLE, titled.findViewById<View>(R.id.header_liner_layout).visibility)

        // The page passes the text null as the title; the modal treats it as no title and hides
        // the whole header.
        val bare = openModal(main, "null", false).get()
        assertEquals(View.GONE, bare.findViewById<View>(R.id.title_text_view).visibility)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.header_liner_layout).visibility)
    }

    @Test
    fun finishWithResultIsActedOnByTheMainPage() {
        val main = AppBoot.readyMain().get()
        val modal = openModal(main, "Notice", true).get()
        // The three values are a URL to replace the main page with, a link to load, and a script
        // to run. Here the link loads and the script runs unchanged.
        bridge(modal).finishWithResult(null, "http://localhost:8080/event/2", "reloadList()")
        returnResult(main, modal)
        assertEquals("http://localhost:8080/event/2", loaded(main))
        assertEquals("reloadList()", script(main))

        val replacing = openModal(main, "Notice", true).get()
        bridge(replacing).finishWithResult("http://localhost:8080/chat", null, null)
        returnResult(main, replacing)
        // A replace URL reaches the main page as a location.replace script with the URL
        // JSON-escaped, so each slash appears as \/.
        assertEquals("location.replace(\"http:\\/\\/localhost:8080\\/chat\");", script(main))

        val empty = openModal(main, "Notice", true).get()
        bridge(empty).finishWithResult(null, null, null)
        // With nothing to pass back, the modal still finishes but sets no result intent.
        assertTrue(empty.isFinishing)
        assertNull(shadowOf(empty).resultIntent)
    }

    @Test
    fun aPushWhileTheModalShowsIsNotifiedAndClosingItFetchesMessages() {
        val mainController = AppBoot.readyMain()
        val main = mainController.get()
        val modalController = openModal(main, "Notice", true)
        // With the modal on top, the messaging service starts ModalActivity for the push, and
        // newIntent delivers that intent to the open modal.
        Robolectric.setupService(BigcFirebaseMessagingService::class.java)
            .onMessageReceived(AppBoot.push("New message", "http://localhost:8080/chat/8"))
        val push = shadowOf(app).nextStartedActivity
        assertEquals(ModalActivity::class.java.name, push.component!!.className)
        modalController.newIntent(push)

        // The push is also notified. Its notification opens MainActivity marked fromModal, and a
        // later tap loads the push's link there.
        assertEquals(1, notifications(app).size())
        val opens = AppBoot.notificationIntent(app)
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("true", opens.getStringExtra("fromModal"))

        val modal = modalController.get()
        // Closing the modal after a push makes the main page fetch messages.
        modal.onBackPressed()
        returnResult(main, modal)
        assertTrue(script(main)!!.contains("appService.appPChatMsgFetch()"))

        mainController.newIntent(opens)
        idle()
        assertEquals("http://localhost:8080/chat/8", loaded(main))
    }

    @Test
    fun theCloseButtonAfterAPushClosesTheModalAndFetchesMessages() {
        val main = AppBoot.readyMain().get()
        val modalController = openModal(main, "Notice", true)
        // This push intent goes straight to the open modal, carrying the extras that the messaging
        // service sets.
        modalController.newIntent(Intent().putExtra("link", "http://localhost:8080/chat/8").putExtra("text", "New message"))
        val modal = modalController.get()
        modal.findViewById<View>(R.id.close_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(modal).resultCode)
        returnResult(main, modal)
        assertTrue(script(main)!!.contains("appService.appPChatMsgFetch()"))
    }
}
