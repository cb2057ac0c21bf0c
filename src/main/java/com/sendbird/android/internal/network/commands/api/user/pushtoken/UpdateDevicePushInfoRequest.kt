/*
 * Builds a PUT request that updates the current user's push token registration. The URL is filled
 * from a template with the encoded user id, the token type and the encoded token, and the body
 * carries the device's manufacturer and OS version.
 */
package com.sendbird.android.internal.network.commands.api.user.pushtoken

import com.sendbird.android.internal.network.commands.PutRequest
import com.sendbird.android.internal.network.commands.api.API
import com.sendbird.android.internal.user.PushData
import com.sendbird.android.internal.user.PushDeviceInfo
import com.sendbird.android.internal.utils.toRequestBody
import com.sendbird.android.internal.utils.urlEncodeUtf8
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.okhttp3.RequestBody
import com.sendbird.android.user.User

internal class UpdateDevicePushInfoRequest(
    pushData: PushData,
    val pushDeviceInfo: PushDeviceInfo,
    override val currentUser: User?,
) : PutRequest {

    /**
     * String.format fills the template's placeholders by position: user id, then token type, then
     * token. When currentUser is null, the id argument passed to urlEncodeUtf8 is null.
     */
    override val url: String = String.format(
        API.USERS_USERID_PUSH_UPDATE.publicUrl(),
        currentUser?.userId.urlEncodeUtf8(),
        pushData.tokenType,
        pushData.token.urlEncodeUtf8(),
    )

    // Device details sent along with the push token update
    override val requestBody: RequestBody get() = JsonObject().apply {
        // requestBody is a getter, so this JSON is rebuilt from pushDeviceInfo on every read
        // rather than stored once.
        addProperty("device_manufacturer", pushDeviceInfo.manufacturer)
        addProperty("device_os", pushDeviceInfo.osVersion)
    }.toRequestBody()
}
