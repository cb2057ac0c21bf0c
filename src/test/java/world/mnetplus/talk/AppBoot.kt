package world.mnetplus.talk

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import base.BaseActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNotificationManager
import world.mnetplus.talk.aos.R
import java.time.Duration

/** Boots the app as a device does, and drives what a device would: the main looper, page loads, the page's calls. */
object AppBoot {
    /** The manifest's providers that a device starts before the app's first screen and Robolectric does not. */
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        newProcess()
        FirebaseApp.initializeApp(app)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        return app
    }

    /**
     * Each test's app is a new process on a device, but the JVM keeps what an earlier test's app left in statics:
     * androidx.startup's initializer (which then skips the process lifecycle), the process lifecycle's activity
     * counters, and the FirebaseApps. They are set back to a new process's values.
     */
    private fun newProcess() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val owner = ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        FirebaseApp.clearInstancesForTest()
    }

    /** MainActivity from the launcher, with [extras], resumed. */
    fun launchMain(vararg extras: Pair<String, String>): ActivityController<MainActivity> {
        val app = start()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /** MainActivity, launched and with its home page loaded. */
    fun readyMain(): ActivityController<MainActivity> = launchMain().also { pageLoaded(it.get().webView!!) }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** What the web engine reports when a page has loaded. */
    fun pageLoaded(view: WebView) {
        shadowOf(view).webViewClient.onPageFinished(view, view.url)
        idle()
    }

    fun bridge(activity: BaseActivity) = shadowOf(activity.webView!!).getJavascriptInterface(BaseActivity.BRIDGE_NAME) as BaseActivity.Bridge

    fun loaded(activity: BaseActivity): String? = shadowOf(activity.webView!!).lastLoadedUrl

    fun script(activity: BaseActivity): String? = shadowOf(activity.webView!!).lastEvaluatedJavascript

    fun home(context: Context): String = context.getString(R.string.privatemsg_home)

    fun cookies(context: Context): String = CookieManager.getInstance().getCookie(home(context)) ?: ""

    fun notifications(context: Context): ShadowNotificationManager =
        shadowOf(context.getSystemService(NotificationManager::class.java))

    fun appPrefs(context: Context) = context.getSharedPreferences("APP_PREF", 0)

    /** A push as FCM hands it to the messaging service: a notification body, and the link in its data. */
    fun push(body: String, link: String) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.n.body", body)
        putString("link", link)
    })

    /** The intent that MainActivity's first notification opens. */
    fun notificationIntent(context: Context): Intent =
        shadowOf(notifications(context).allNotifications[0].contentIntent).savedIntent
}
