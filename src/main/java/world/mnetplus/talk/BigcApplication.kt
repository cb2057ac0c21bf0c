/*
 * Sets up process-wide state when the app starts: it gives PreferenceStore its shared preferences,
 * initializes ApiClient, creates the high-importance notification channel and registers itself as
 * a process lifecycle observer. The lifecycle callbacks then keep PreferenceStore's background
 * flag current. Pause, stop, destroy and terminate set the flag, and only resume clears it. On API
 * 31 and later it also tries to start BoundService once.
 */
package world.mnetplus.talk

import android.app.Application
import android.app.BackgroundServiceStartNotAllowedException
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.elrivan.bstage.browser.network.ApiClient
import common.PreferenceStore
import world.mnetplus.talk.aos.R
import world.mnetplus.talk.service.BoundService

class BigcApplication : Application(), DefaultLifecycleObserver {
    /**
     * Read by BigcFirebaseMessagingService.onMessageReceived to choose whether an incoming push
     * goes to ModalActivity or MainActivity.
     */
    var modalShowing = false

    override fun onCreate() {
        super<Application>.onCreate()
        // Must run before anything reads PreferenceStore.preferences, since
        // BigcFirebaseMessagingService.handleIntent reads it directly without a fallback.
        PreferenceStore.preferences = applicationContext.getSharedPreferences("APP_PREF", MODE_PRIVATE)
        ApiClient.init(applicationContext)
        // the channel that every notification of the app posts to
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(getString(R.string.notification_channel_id), NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(getString(R.string.app_name)).build()
        )
        // Observing ProcessLifecycleOwner makes the callbacks below reflect the whole process
        // going to foreground or background, not any single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        Log.d("LIFE_CYCLE", "BigcApplication onCreate")

        // From API 31 a background service start throws BackgroundServiceStartNotAllowedException;
        // it is caught and logged so application start-up continues. Below API 31 no start is
        // attempted.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                Log.d("LIFE_CYCLE", "startService")
                startService(Intent(this, BoundService::class.java))
            } catch (e: BackgroundServiceStartNotAllowedException) {
                Log.d("LIFE_CYCLE", "BackgroundServiceStartNotAllowedException - $e")
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        PreferenceStore.setBackground(true)
        Log.d("LIFE_CYCLE", "BigcApplication onDestroy")
    }

    override fun onPause(owner: LifecycleOwner) {
        PreferenceStore.setBackground(true)
        Log.d("LIFE_CYCLE", "BigcApplication onPause")
    }

    override fun onResume(owner: LifecycleOwner) {
        PreferenceStore.setBackground(false)
        Log.d("LIFE_CYCLE", "BigcApplication onResume")
    }

    override fun onStop(owner: LifecycleOwner) {
        PreferenceStore.setBackground(true)
        Log.d("LIFE_CYCLE", "BigcApplication onStop")
    }

    override fun onTerminate() {
        PreferenceStore.setBackground(true)
        Log.d("LIFE_CYCLE", "BigcApplication onTerminate")
        super.onTerminate()
    }
}
