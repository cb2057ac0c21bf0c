/*
 * Persists a device id, the last upload time and a list of default stats in SharedPreferences. All
 * stats are held as one set of JSON strings under a single key, next to a separate count.
 * appendStat raises that count, and putStats and clearStats reset it. Each change to the stats
 * reads the whole set, rebuilds it and writes it back. Methods that write are synchronized on the
 * instance.
 */
package com.sendbird.android.internal.stats

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.android.internal.GsonHolder
import com.sendbird.android.internal.log.Logger
import java.util.UUID

internal class DefaultStatPrefs(context: Context) {

    // dailyRecordStat is not created here
    private val preferences: SharedPreferences by lazy { context.createPreferences() }

    // region getter

    internal val deviceId: String
        get() = this.preferences.getString(PREFERENCE_KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            // On the first read a random UUID is generated and saved, so later reads return the
            // same id until clearAll wipes it.
            this.preferences.edit().putString(PREFERENCE_KEY_DEVICE_ID, it).apply()
        }

    internal val lastSentAt: Long
        get() = this.preferences.getLong(PREFERENCE_KEY_LAST_SENT_AT, 0)

    internal val statCount: Int
        get() = this.preferences.getInt(PREFERENCE_KEY_STAT_COUNT, 0)

    internal val stats: List<DefaultStat>
        get() = this.statsAsString.mapNotNull { it.toDefaultStat() }

    /**
     * The returned set is copied, because SharedPreferences does not allow changes to the set it
     * hands out.
     */
    private val statsAsString: Set<String>
        get() = this.preferences.getStringSet(PREFERENCE_KEY_STATS, mutableSetOf())?.toMutableSet() ?: mutableSetOf()

    // endregion

    @Synchronized
    internal fun updateLastSentAt(ts: Long = System.currentTimeMillis()) {
        Logger.d("updateLastSentAt()")
        // The stored time only moves forward: if 500 is stored, a call with 400 or 500 writes
        // nothing.
        if (this.lastSentAt >= ts) return
        this.preferences.edit().putLong(PREFERENCE_KEY_LAST_SENT_AT, ts).apply()
    }

    @Synchronized
    internal fun appendStat(stat: DefaultStat) {
        Logger.d("appendStat(stat: $stat)")

        // The new stat is placed first, but the list is stored as a set. Order is therefore not
        // kept and identical JSON strings merge into one, while the count still grows by exactly
        // one.
        val addedStats = listOf(stat) + this.stats
        val addedStatCount = this.statCount + 1

        // all stats are stored under a single key
        this.preferences.edit()
            .putStringSet(PREFERENCE_KEY_STATS, addedStats.mapNotNull { GsonHolder.gson.toJson(it) }.toSet())
            .putInt(PREFERENCE_KEY_STAT_COUNT, addedStatCount)
            .apply()
    }

    @Synchronized
    internal fun clearAll() {
        Logger.d("clearAll()")
        this.preferences.edit().clear().apply()
    }

    @Synchronized
    internal fun clearDisallowedStats(allowedStatTypes: Set<StatType>) {
        Logger.d("clearDisallowedStats(allowedStatTypes: $allowedStatTypes)")
        // The allowed stats are written back through putStats, which also sets the count to the
        // number kept.
        this.stats.filter { it.type in allowedStatTypes }.let {
            this.putStats(it)
        }
    }

    @Synchronized
    internal fun clearStats() {
        Logger.d("clearStats()")
        // Unlike clearAll, this keeps the device id and lastSentAt, so the device id survives a
        // stats reset.
        this.preferences.edit()
            .remove(PREFERENCE_KEY_STATS)
            .putInt(PREFERENCE_KEY_STAT_COUNT, 0)
            .apply()
    }

    @Synchronized
    internal fun putStats(stats: List<DefaultStat>) {
        this.preferences.edit()
            .putStringSet(PREFERENCE_KEY_STATS, stats.map { GsonHolder.gson.toJson(it) }.toSet())
            .putInt(PREFERENCE_KEY_STAT_COUNT, stats.size)
            .apply()
    }

    internal companion object {
        internal const val PREFERENCE_KEY_DEVICE_ID = "PREFERENCE_KEY_DEVICE_ID"

        // stat
        const val PREFERENCE_KEY_STATS = "PREFERENCE_KEY_STATS"
        /**
         * Holds the stat count that appendStat raises by one and that putStats and clearStats
         * overwrite.
         */
        const val PREFERENCE_KEY_STAT_COUNT = "PREFERENCE_KEY_STAT_COUNT"
        internal const val PREFERENCE_KEY_LAST_SENT_AT = "PREFERENCE_KEY_LAST_SENT_AT"
    }
}
