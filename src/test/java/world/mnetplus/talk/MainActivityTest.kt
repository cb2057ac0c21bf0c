/*
 * Drives MainActivity under Robolectric through its splash screen, cookies and permission notice,
 * and the links that come in intents, dynamic links and page alerts. It also covers the return to
 * the foreground and notifications that come back from the modal. The web engine finishing a page
 * is simulated with pageLoaded. Outcomes are read through AppBoot's helpers from what the web view
 * last loaded and the last script it ran, so several tests depend on the order of page load and
 * looper runs.
 */
package world.mnetplus.talk

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import world.mnetplus.talk.AppBoot.bridge
import world.mnetplus.talk.AppBoot.idle
import world.mnetplus.talk.AppBoot.loaded
import world.mnetplus.talk.AppBoot.pageLoaded
import world.mnetplus.talk.AppBoot.script
import world.mnetplus.talk.aos.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsSplashSetsCookiesLoadsHomeAndShowsThePermissionNoticeOncePerVersion() {
        // The uuid cookie checked below carries this device id, so it must be set before the
        // activity starts.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val main = AppBoot.launchMain().get()
        val splash = main.findViewById<View>(R.id.splash_in_main)

        assertEquals(View.VISIBLE, splash.visibility)
        assertTrue(AppBoot.cookies(app).contains("uuid=device-1"))
        assertTrue(AppBoot.cookies(app).contains("appVersion=1.0.8"))
        assertEquals(AppBoot.home(app), loaded(main))
        assertEquals(app.getString(R.string.permission_notice_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The version shown is stored under permissionVersion, and that is what keeps the second
        // launch below from showing the notice again.
        assertEquals("1.0.8", app.getSharedPreferences(app.packageName, 0).getString("permissionVersion", null))

        // Only after the page reports it finished does the splash go and the back-check script
        // run.
        pageLoaded(main.webView!!)
        idle(2000)
        assertEquals(View.GONE, splash.visibility)
        assertTrue(script(main)!!.contains("appService.appCanGoBack()"))

        // The reset clears the first launch's dialog, so the null check can only pass if the
        // second launch shows none.
        ShadowAlertDialog.reset()
        AppBoot.launchMain()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aLinkOpensOnceTheWebViewIsReady() {
        // A link in the start intent skips the splash, but the home page still loads first; the
        // link loads only once the page reports ready.
        val controller = AppBoot.launchMain("link" to "http://localhost:8080/chat/1")
        val main = controller.get()
        assertEquals(View.GONE, main.findViewById<View>(R.id.splash_in_main).visibility)
        assertEquals(AppBoot.home(app), loaded(main))

        pageLoaded(main.webView!!)
        assertEquals("http://localhost:8080/chat/1", loaded(main))

        controller.newIntent(Intent().putExtra("link", "http://localhost:8080/chat/2"))
        idle()
        assertEquals("http://localhost:8080/chat/2", loaded(main))
    }

    @Test
    fun aLinkInANewIntentBeforeTheFirstPageWaitsForIt() {
        val controller = AppBoot.launchMain()
        // A link that arrives before the first page has finished is held back rather than loaded
        // over the home page.
        controller.newIntent(Intent().putExtra("link", "http://localhost:8080/chat/3"))
        idle()
        assertEquals(AppBoot.home(app), loaded(controller.get()))

        pageLoaded(controller.get().webView!!)
        assertEquals("http://localhost:8080/chat/3", loaded(controller.get()))
    }

    @Test
    fun aDynamicLinkOpensItsTarget() {
        val controller = AppBoot.readyMain()
        val main = controller.get()
        val target = "http://localhost:8080/event?id=7"
        // The target is taken from the link query parameter of the page.link URL; encoding it
        // keeps its own ? and = inside that one parameter.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://talk.page.link/?link=" + Uri.encode(target))))
        idle()
        assertEquals(target, loaded(main))

        // A short link with no link parameter changes nothing, so the previous target stays
        // loaded.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://talk.page.link/abc")))
        idle()
        assertEquals(target, loaded(main))
    }

    @Test
    fun theAlertThatThePageAsksForOpensItsLinkOnOk() {
        val main = AppBoot.readyMain().get()
        bridge(main).showAlert("Notice", "New event", "http://localhost:8080/event")
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Notice", shadowOf(dialog).title)
        assertEquals("New event", shadowOf(dialog).message)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://localhost:8080/event", loaded(main))
    }

    @Test
    fun comingBackToTheForegroundTellsThePageAndResumesBilling() {
        val controller = AppBoot.readyMain()
        // Purchases stay null until the purchase module's first resume, so an empty list shows
        // that starting the activity reached it.
        assertEquals(emptyList<String>(), controller.get().purchaseModule.purchases)
        controller.pause().stop()
        controller.restart().start().resume()
        assertTrue(script(controller.get())!!.contains("appService.appWillEnterForeground()"))
        assertEquals(emptyList<String>(), controller.get().purchaseModule.purchases)
    }

    @Test
    fun aNotificationFromTheModalFetchesMessagesOnThatPageAndElseOpensItsLink() {
        val controller = AppBoot.readyMain()
        val main = controller.get()
        // This builds the intent that a notification from the modal opens, with fromModal set as
        // the text true, and runs the looper after delivering it.
        fun fromModal(link: String) = controller.newIntent(
            Intent().putExtra("fromModal", "true").putExtra("text", "hi").putExtra("link", link)
        ).also { idle() }

        // For the home link, the page is told to fetch messages and nothing new loads. For any
        // other link, the push is handed to the page and the link loads.
        fromModal("http://localhost:8080/")
        assertTrue(script(main)!!.contains("appService.appPChatMsgFetch()"))
        assertEquals(AppBoot.home(app), loaded(main))

        fromModal("http://localhost:8080/chat/5")
        assertTrue(script(main)!!.contains("appService.appPushReceived({\"body\":\"hi\""))
        assertEquals("http://localhost:8080/chat/5", loaded(main))
    }

    /**
     * This file imports no shadowOf, so this function gives each dialog its Robolectric shadow for
     * reading the title and message.
     */
    private fun shadowOf(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog)
}
