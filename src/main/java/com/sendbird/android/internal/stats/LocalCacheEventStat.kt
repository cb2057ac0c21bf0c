/*
 * Describes one local cache event for a channel as a default stat of type
 * FEATURE_LOCAL_CACHE_EVENT. Gson stores the fields under their camelCase names. toJson builds a
 * snake_case payload instead and nests it under "data" in the object returned by
 * DefaultStat.toJson.
 */
package com.sendbird.android.internal.stats

import com.sendbird.android.collection.MessageCollectionInitPolicy
import com.sendbird.android.internal.utils.addIfNonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.annotations.SerializedName

internal data class LocalCacheEventStat(
    @SerializedName("channelUrl") private val channelUrl: String,
    @SerializedName("startingPoint") private val startingPoint: Long,
    @SerializedName("measuredOn") internal val measuredOn: LocalCacheEventMeasuredOn,
    @SerializedName("event") internal val event: LocalCacheEvent,
    @SerializedName("maxDbSize") private val maxDbSize: Long,
    @SerializedName("messageInitPolicy") private val messageInitPolicy: MessageCollectionInitPolicy?,
    @SerializedName("useLocalCache") private val useLocalCache: Boolean,
    @SerializedName("collectionId") private val collectionId: String? = null,
) : DefaultStat(StatType.FEATURE_LOCAL_CACHE_EVENT) {
    override fun toJson(): JsonObject {
        return JsonObject().also {
            it.addProperty("channel_url", channelUrl)
            it.addProperty("starting_point", startingPoint)
            // Enum values are sent by name in lowercase, so a constant named FOO_BAR becomes
            // "foo_bar".
            it.addProperty("measured_on", measuredOn.name.lowercase())
            it.addProperty("event", event.name.lowercase())
            it.addProperty("max_db_size", maxDbSize)
            // messageInitPolicy and collectionId are optional, so they go through addIfNonNull
            // rather than addProperty.
            it.addIfNonNull("message_init_policy", messageInitPolicy?.name?.lowercase())
            it.addProperty("use_local_cache", useLocalCache)
            it.addIfNonNull("collection_id", collectionId)
        }.let { data ->
            super.toJson().apply { add("data", data) }
        }
    }
}
