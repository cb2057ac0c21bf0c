/*
 * Holds the SharedPreferences file for app-level settings, which the BasePrefs helpers read and
 * write once init has opened it. init loads the file on a single-thread executor, waits for the
 * result and returns false on failure. Until init succeeds, preferences is null, so reads give
 * null and writes are dropped. migrateFromLocalCachePrefs copies three keys from LocalCachePrefs,
 * so both objects need init first for it to copy anything.
 */
package com.sendbird.android.internal.pref

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.android.internal.utils.NamedExecutors
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal object AppLifecyclePrefs : BasePrefs {
    override val PREFERENCE_FILE_NAME: String
        get() = "com.sendbird.sdk.messaging.app_lifecycle_preference"

    override val preferences: SharedPreferences?
        get() = if (::pref.isInitialized) pref else null

    private lateinit var pref: SharedPreferences

    @Synchronized
    override fun init(context: Context): Boolean {
        // Repeat calls return true at once, and @Synchronized stops two threads from loading the
        // file together.
        if (::pref.isInitialized) {
            return true
        }

        val service: ExecutorService = NamedExecutors.newSingleThreadExecutor("lcp_init")
        try {
            service.submit(Callable {
                pref = context.applicationContext.getSharedPreferences(
                    PREFERENCE_FILE_NAME,
                    Context.MODE_PRIVATE
                )
                true
            }).get()
        } catch (e: Throwable) {
            // e.g. InterruptedException, ExecutionException
            service.shutdown()
            // pref stays uninitialized on this path, so a later init call tries the load again.
            return false
        }
        service.shutdown()
        return true
    }

    /**
     * A data migration method copying a value from the local-cache preferences to the app-lifecycle preferences.
     * A value will be migrated only if it exists in the local-cache preferences.
     */
    fun migrateFromLocalCachePrefs() {
        with(LocalCachePrefs) {
            getString("KEY_CURRENT_APPID")?.let { appId ->
                this@AppLifecyclePrefs.putString("KEY_CURRENT_APPID", appId)
            }
            getBoolean("KEY_SQLCIPHER_ENABLED")?.let { isSqlCipherEnabled ->
                this@AppLifecyclePrefs.putBoolean("KEY_SQLCIPHER_ENABLED", isSqlCipherEnabled)
            }
            getString("KEY_CURRENT_API_HOST")?.let { apiHost ->
                this@AppLifecyclePrefs.putString("KEY_CURRENT_API_HOST", apiHost)
            }
        }
    }
}
