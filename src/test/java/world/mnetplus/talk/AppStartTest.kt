/*
 * Checks under Robolectric what the app does around its first screen. Creating the application
 * starts BoundService and registers the notification channel. The stored BG flag follows the main
 * screen into the background and back. BoundService hands out its binder and marks itself as not
 * running when it is destroyed.
 */
package world.mnetplus.talk

import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.mnetplus.talk.AppBoot.appPrefs
import world.mnetplus.talk.AppBoot.idle
import world.mnetplus.talk.aos.R
import world.mnetplus.talk.service.BoundService

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theAppStartsItsServiceAndMarksGoingToTheBackgroundAndBack() {
        // The service start is recorded as the application is created, before any activity
        // launches, and nextStartedService takes it off Robolectric's queue.
        assertEquals(BoundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannel(app.getString(R.string.notification_channel_id)))

        val controller = AppBoot.launchMain()
        // Each read passes the opposite of the expected value as its default, so an assertion only
        // passes when the flag was actually stored.
        assertFalse(appPrefs(app).getBoolean("BG", true))
        controller.pause().stop()
        idle(1000)
        assertTrue(appPrefs(app).getBoolean("BG", false))
        controller.restart().start().resume()
        idle()
        assertFalse(appPrefs(app).getBoolean("BG", true))
    }

    @Test
    fun theServiceBindsUnbindsAndIsMarkedOnDestroy() {
        val controller = Robolectric.buildService(BoundService::class.java).create()
        val service = controller.get()
        assertSame(service.binder, service.onBind(Intent()))
        assertFalse(service.onUnbind(Intent()))
        controller.destroy()
        assertFalse(appPrefs(app).getBoolean("SERVICE_RUNNING", true))
    }
}
