/*
 * Builds stat objects from two sources: a key-value map for external stats, and a JSON string
 * whose "type" field picks the Gson target class. Each converter returns null for types it does
 * not handle, for an unknown type, and for any deserialization exception, which is logged. The two
 * string converters split the types: the local-cache type becomes a daily record, and the other
 * four become default stats.
 */
package com.sendbird.android.internal.stats

import com.sendbird.android.internal.GsonHolder
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.utils.parseAsJsonObject

internal fun Map<String, *>.toBaseStat(type: StatType): BaseStat? =
    if (!type.isExternal) {
        null
    } else {
        // Among external types only NOTIFICATION_STATS is converted; the other branches return
        // null.
        when (type) {
            StatType.NOTIFICATION_STATS -> toNotificationStat()
            StatType.WS_CONNECT, StatType.API_RESULT, StatType.FEATURE_LOCAL_CACHE, StatType.FEATURE_LOCAL_CACHE_EVENT -> null
        }
    }

internal fun String.toDefaultStat(): DefaultStat? = this.parseAsJsonObject()?.let {
    // If the type lookup gives null, the whole conversion returns null.
    val type = StatType.from(it.toStringOrNull("type")) ?: return@let null
    return@let try {
        when (type) {
            // The original string, not the parsed object, goes to Gson, so the JSON is parsed a
            // second time here.
            StatType.WS_CONNECT -> GsonHolder.gson.fromJson(this, WebSocketConnectionStat::class.java)
            StatType.API_RESULT -> GsonHolder.gson.fromJson(this, ApiResultStat::class.java)
            StatType.NOTIFICATION_STATS -> GsonHolder.gson.fromJson(this, NotificationStat::class.java)
            StatType.FEATURE_LOCAL_CACHE_EVENT -> GsonHolder.gson.fromJson(this, LocalCacheEventStat::class.java)
            StatType.FEATURE_LOCAL_CACHE -> null
        }
    } catch (e: Exception) {
        Logger.d(e)
        null
    }
}

internal fun String.toDailyRecordStat(): DailyRecordStat? = this.parseAsJsonObject()?.let {
    val type = StatType.from(it.toStringOrNull("type")) ?: return@let null
    return@let try {
        when (type) {
            StatType.WS_CONNECT,
            StatType.API_RESULT,
            StatType.NOTIFICATION_STATS,
            StatType.FEATURE_LOCAL_CACHE_EVENT -> null
            StatType.FEATURE_LOCAL_CACHE -> GsonHolder.gson.fromJson(this, LocalCacheStat::class.java)
        }
    } catch (e: Exception) {
        Logger.d(e)
        null
    }
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, *>.toNotificationStat(): NotificationStat? {
    // Every field is required with its exact runtime type, so a missing key or a message_id held
    // as an Int rather than a Long returns null.
    val action = get("action") as? String ?: return null
    val templateKey = get("template_key") as? String ?: return null
    val channelUrl = get("channel_url") as? String ?: return null
    // Because of type erasure, this cast checks only that the value is a List, not that its
    // elements are Strings.
    val tags = get("tags") as? List<String> ?: return null
    val messageId = get("message_id") as? Long ?: return null
    val source = get("source") as? String ?: return null
    val messageTs = get("message_ts") as? Long ?: return null

    return NotificationStat(action, templateKey, channelUrl, tags, messageId, source, messageTs)
}
