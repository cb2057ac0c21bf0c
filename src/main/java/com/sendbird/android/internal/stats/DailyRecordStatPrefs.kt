/*
 * Keeps one daily record stat per SharedPreferences key as Gson JSON, and writes the literal
 * string "deleted" in place of a record to mark it as removed. upsert merges a new stat into any
 * record already stored under the same key. The upload-candidate readers skip every key that
 * contains today's yyyyMMdd string, so they only return records from other days. Methods that
 * write are synchronized on the instance, and methods that only read are not.
 */
package com.sendbird.android.internal.stats

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.android.internal.GsonHolder
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.utils.toDateString

internal class DailyRecordStatPrefs(context: Context) {

    private val preferences: SharedPreferences by lazy { context.createPreferences() }

    @Synchronized
    internal fun remove(stat: DailyRecordStat) = remove(listOf(stat))

    @Synchronized
    internal fun remove(stats: List<DailyRecordStat>) {
        // Keys are deduplicated first, then each one is overwritten with the "deleted" marker
        // instead of being removed, so a later upsert for that key returns without writing.
        stats.map { it.key }.toSet().let { keys ->
            preferences.edit().also { editor ->
                keys.forEach { editor.putString(it, "deleted") }
            }.apply()
        }
    }

    @Synchronized
    internal fun clearAll() {
        preferences.edit().clear().apply()
    }

    @Synchronized
    internal fun clearDisallowedStats(allowedStatTypes: Set<StatType>) {
        Logger.d("clearDisallowedStats(allowedStatTypes: $allowedStatTypes)")
        // An entry is dropped when its value is not a String, when toDailyRecordStat gives null
        // for it, or when its type is not in allowedStatTypes.
        preferences.all.filter {
            val stat = when (val value = it.value) {
                is String -> value.toDailyRecordStat()
                else -> null
            }
            stat == null || stat.type !in allowedStatTypes
        }.let { map ->
            preferences.edit().also { editor ->
                map.forEach {
                    editor.remove(it.key)
                }
            }.apply()
        }
    }

    internal fun getDailyRecordStats(): List<DailyRecordStat> {
        return preferences.all.keys.mapNotNull {
            preferences.getString(it, null)?.toDailyRecordStat()
        }
    }

    internal fun getUploadCandidateStatCount(): Int {
        return preferences.all.keys.count {
            // When toDateString returns null the key is not counted. Keys are counted without
            // being parsed, so the result can be larger than the size of getUploadCandidateStats.
            !it.contains(System.currentTimeMillis().toDateString("yyyyMMdd") ?: return@count false)
        }
    }

    internal fun getUploadCandidateStats(): List<DailyRecordStat> {
        return preferences.all.keys.filter {
            !it.contains(System.currentTimeMillis().toDateString("yyyyMMdd") ?: return@filter false)
        }.mapNotNull {
            preferences.getString(it, null)?.toDailyRecordStat()
        }
    }

    @Synchronized
    internal fun upsert(stat: DailyRecordStat) {
        // A stored record is merged with stat through update. When nothing is stored, or
        // toDailyRecordStat gives null, stat is saved as it is.
        val saved = preferences.getString(stat.key, null).let {
            when (it) {
                "deleted" -> return
                else -> it?.toDailyRecordStat()
            }?.update(stat)
        } ?: stat
        preferences.edit().putString(stat.key, GsonHolder.gson.toJson(saved)).apply()
    }
}
