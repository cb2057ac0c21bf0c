/*
 * Holds the SharedPreferences file for local-cache sync state, opened once by init on a helper
 * thread and used through the BasePrefs helpers. clearAllLocalCachePrefs wipes the file but keeps
 * the changelog base timestamp. removeChannelSyncData drops only the channel sync tokens, the
 * completion flag and order, and the synced URL lists. Before init succeeds, all of these calls do
 * nothing.
 */
package com.sendbird.android.internal.pref

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.android.internal.utils.NamedExecutors
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal object LocalCachePrefs : BasePrefs {
    override val PREFERENCE_FILE_NAME: String
        get() = "com.sendbird.sdk.messaging.local_cache_preference"

    override val preferences: SharedPreferences?
        get() = if (::pref.isInitialized) pref else null

    private lateinit var pref: SharedPreferences

    @Synchronized
    override fun init(context: Context): Boolean {
        if (::pref.isInitialized) {
            return true
        }

        // The task result is awaited, so init still behaves synchronously for its caller.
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
            return false
        }
        service.shutdown()
        return true
    }

    fun clearAllLocalCachePrefs() {
        // Read before clearAll, which would otherwise erase it; if it was absent, nothing is
        // restored afterwards.
        val oldChangeLogBaseTimestamp = getLong("KEY_CHANGELOG_BASE_TS")
        clearAll()

        oldChangeLogBaseTimestamp?.let { putLong("KEY_CHANGELOG_BASE_TS", it) }
    }

    /**
     * remove skips keys that are absent, so calling this on an empty store writes nothing.
     */
    fun removeChannelSyncData() {
        remove("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE")
        remove("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_CHRONOLOGICAL")
        remove("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_ALPHABETICAL")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL")
        remove("KEY_CHANNEL_SYNC_COMPLETE")
        remove("KEY_FASTEST_COMPLETED_ORDER")

        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS")

        remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
        remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
    }
}
