/*
 * Holds the SharedPreferences file for user-level settings and adds only init to the BasePrefs
 * helpers. init loads the file once on a single-thread executor and waits for it. A failed load
 * returns false and leaves preferences null, so a later call can retry.
 */
package com.sendbird.android.internal.pref

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.android.internal.utils.NamedExecutors
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal object UserLifecyclePrefs : BasePrefs {
    override val PREFERENCE_FILE_NAME: String
        get() = "com.sendbird.sdk.messaging.user_lifecycle_preference"

    override val preferences: SharedPreferences?
        get() = if (::pref.isInitialized) pref else null

    private lateinit var pref: SharedPreferences

    @Synchronized
    override fun init(context: Context): Boolean {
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
            // The executor is shut down on both paths so its thread does not linger.
            return false
        }
        service.shutdown()
        return true
    }
}
