/*
 * Tests what becomes of a push handled by BigcFirebaseMessagingService. In the foreground, the
 * service starts an activity intent that MainActivity receives and passes to its page. That push
 * is notified unless the page already shows its link. In the background, the push is posted
 * natively. A new token becomes the fcmToken cookie. pushToMain plays Android's part by returning
 * the activity intent the service started, and each test delivers it to MainActivity with
 * newIntent.
 */
package world.mnetplus.talk

import android.content.Intent
import common.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.mnetplus.talk.AppBoot.idle
import world.mnetplus.talk.AppBoot.notifications
import world.mnetplus.talk.AppBoot.script

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What Android does with the activity intent that the messaging service starts: MainActivity, on top, gets it. */
    private fun pushToMain(body: String, link: String): Intent {
        Robolectric.setupService(BigcFirebaseMessagingService::class.java).onMessageReceived(AppBoot.push(body, link))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun aPushInFrontTellsThePageAndNotifiesUnlessThePageShowsItsLink() {
        val controller = AppBoot.readyMain()
        val intent = pushToMain("New message", "http://localhost:8080/chat/9")
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        controller.newIntent(intent)
        idle()
        assertTrue(script(controller.get())!!.contains("appService.appPushReceived({\"body\":\"New message\""))
        // The page shows home, not chat/9, so the push is notified, and its notification carries
        // the link.
        assertEquals(1, notifications(app).size())
        assertEquals("http://localhost:8080/chat/9", AppBoot.notificationIntent(app).getStringExtra("link"))

        // A push for the home page, which the page already shows, adds no notification, so the
        // count stays at one.
        controller.newIntent(pushToMain("Again", "http://localhost:8080/"))
        assertEquals(1, notifications(app).size())
    }

    @Test
    fun aPushForThePageNamedInItsNextParameterIsNotNotified() {
        val controller = AppBoot.readyMain()
        // The page is judged by the next parameter: next=/ names the home page being shown, so
        // nothing is notified, while next=/chat does not match it.
        controller.newIntent(pushToMain("Hi", "http://localhost:8080/login?next=/"))
        assertEquals(0, notifications(app).size())

        controller.newIntent(pushToMain("Hi", "http://localhost:8080/?next=/chat"))
        assertEquals(1, notifications(app).size())
    }

    @Test
    fun aPushInTheBackgroundIsPostedNatively() {
        AppBoot.start()
        // The background flag is set directly, so handleIntent posts the notification itself
        // without any activity running.
        PreferenceStore.setBackground(true)
        val service = Robolectric.setupService(BigcFirebaseMessagingService::class.java)
        service.handleIntent(Intent().putExtra("title", "Talk").putExtra("body", "Hello").putExtra("link", "http://localhost:8080/chat/4"))

        assertEquals(1, notifications(app).size())
        val opens = AppBoot.notificationIntent(app)
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("http://localhost:8080/chat/4", opens.getStringExtra("link"))

        // A message with no body posts nothing, so the count stays at one.
        service.handleIntent(Intent().putExtra("title", "Talk").putExtra("link", "http://localhost:8080/chat/4"))
        assertEquals(1, notifications(app).size())
    }

    @Test
    fun aNewTokenBecomesTheFcmTokenCookie() {
        Robolectric.setupService(BigcFirebaseMessagingService::class.java).onNewToken("token-1")
        assertTrue(AppBoot.cookies(app).contains("fcmToken=token-1"))
    }
}
