/*
 * Turns one login response JSON object into the user, session keys, connection and app settings, a
 * device-token deletion time and known services, all parsed once at construction.
 */
package com.sendbird.android.internal.auth

import com.sendbird.android.AppInfo
import com.sendbird.android.internal.constant.Service
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.connection.ConnectionConfig
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.user.User

/**
 * Only context and json are constructor parameters, so equals, hashCode and copy look at just
 * those two, and copy parses everything again.
 */
internal data class LoginInfo(
    val context: SendbirdContext,
    val json: JsonObject
) {
    val user: User = User(context, json)
    val sessionKey: String? = json.getAsStringOrNull("key")
    val eKey: String? = json.getAsStringOrNull("ekey")
    val newKey: String? = json.getAsStringOrNull("new_key")
    val connectionConfig: ConnectionConfig = ConnectionConfig(json)
    val appInfo: AppInfo = AppInfo(json)
    val deviceTokenLastDeletedAt: Long = json.getAsLongOrZero("device_token_last_deleted_at")
    /**
     * Names that Service.from maps to null are dropped, and a null result from getAsStringsOrNull
     * becomes an empty list.
     */
    val services: List<Service> = json.getAsStringsOrNull("services")?.mapNotNull {
        Service.from(it)
    }.orEmpty()
}
