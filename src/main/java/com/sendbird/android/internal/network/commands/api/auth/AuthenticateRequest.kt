/*
 * Builds the login POST. The URL-encoded user id goes into the login path, and an optional access
 * token goes into a header. The body carries session, service, cache, extra-data and app options.
 * The request opts out of session-key, current-user, auto-refresh and wait-until-connected
 * handling.
 */
package com.sendbird.android.internal.network.commands.api.auth

import com.sendbird.android.internal.constant.Service
import com.sendbird.android.internal.network.commands.PostRequest
import com.sendbird.android.internal.network.commands.api.API
import com.sendbird.android.internal.utils.addIfNotEmpty
import com.sendbird.android.internal.utils.toRequestBody
import com.sendbird.android.internal.utils.urlEncodeUtf8
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.okhttp3.RequestBody

internal class AuthenticateRequest(
    userId: String,
    private val appId: String,
    private val accessToken: String?,
    private val expiringSession: Boolean,
    private val services: List<Service>,
    private val useLocalCache: Boolean,
    private val includeExtraData: String,
) : PostRequest {
    /**
     * These four flags are all false, so none of the usual session or connection prerequisites
     * apply before this request is sent.
     */
    override val isSessionKeyRequired: Boolean = false
    override val isCurrentUserRequired: Boolean = false
    override val autoRefreshSession: Boolean = false
    override val waitUntilConnected: Boolean = false
    /**
     * The user id is URL-encoded before being formatted into the path, so ids with spaces or
     * slashes stay in one path segment.
     */
    override val url: String = API.USERS_USERID_LOGIN.publicUrl().format(userId.urlEncodeUtf8())

    override fun getCustomHeader(): Map<String, String> {
        return mutableMapOf<String, String>().apply {
            // The Access-Token header is omitted when the token is null or empty, so the result
            // may be an empty map.
            accessToken?.takeIf { it.isNotEmpty() }?.let { put("Access-Token", it) }
        }
    }

    override fun getRequestBody(): RequestBody {
        val obj = JsonObject()
        obj.addProperty("expiring_session", expiringSession)
        // Only each service's wire string is sent, e.g. [Chat, Feed] becomes ["chat", "feed"].
        obj.addIfNotEmpty("services", services.map { it.value })
        obj.addProperty("include_logi", true)
        // includeExtraData is forwarded unchanged as a string value.
        obj.addProperty("include_extra_data", includeExtraData)
        obj.addProperty("uikit_config", true)
        obj.addProperty("use_local_cache", useLocalCache)
        obj.addProperty("app_id", appId)
        return obj.toRequestBody()
    }
}
