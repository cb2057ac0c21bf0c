package world.mnetplus.talk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app under Robolectric as a device would, and prints what it did. Not part of the test run; it asserts
 * nothing. `mvn -q test -Dtest=AppLauncher [-Dlink=URL] [-Dtext=TEXT]` (a link to open, or a push's link and text).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val extras = listOf("link", "text").mapNotNull { key -> System.getProperty(key)?.let { key to it } }
        val main = AppBoot.launchMain(*extras.toTypedArray()).get()
        println("started: " + app.packageName + " with " + extras.joinToString { "${it.first}=${it.second}" })
        println("web view loaded: " + AppBoot.loaded(main))
        AppBoot.pageLoaded(main.webView!!) // as the web engine reports the page loaded
        AppBoot.idle(2000)
        println("web view loaded, once the page was ready: " + AppBoot.loaded(main))
        println("cookies: " + AppBoot.cookies(app))
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog shown: " + shadowOf(it).title) }
        AppBoot.notifications(app).allNotifications.forEach {
            println("notification posted: " + it.extras.getCharSequence("android.title") + ": " + it.extras.getCharSequence("android.text"))
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { println("service started: " + it.component?.className) }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity started: " + it.component?.className) }
    }
}
