/*
 * Gathers the main chat SDK's info, any registered extension SDKs, the device OS platform and
 * version, and caller-supplied custom pairs. It flattens them into one ampersand-joined key=value
 * string. The two maps are public and mutable, so whatever is in them when toQueryParamFormat runs
 * is what gets sent.
 */
package com.sendbird.android.internal

import com.sendbird.android.SendbirdChat
import com.sendbird.android.internal.sb.SendbirdPlatform
import com.sendbird.android.internal.sb.SendbirdProduct
import com.sendbird.android.internal.sb.SendbirdSdkInfo

internal class SbSdkUserAgent {

    val extensionSdks: MutableMap<SendbirdProduct, SendbirdSdkInfo> = mutableMapOf()

    val mainSdkInfo: SendbirdSdkInfo =
        SendbirdSdkInfo(SendbirdProduct.CHAT, SendbirdPlatform.ANDROID, SendbirdChat.getSdkVersion())

    private val deviceOsPlatform: String = "android"
    fun getDeviceOsPlatform(): String = deviceOsPlatform

    private val osVersion: String = SendbirdChat.getOsVersion()
    fun getOsVersion(): String = osVersion

    val customData: MutableMap<String, String> = mutableMapOf()

    /**
     * Fixed keys always come first, in this order, so the output starts like
     * main_sdk_info=...&device_os_platform=android&os_version=....
     */
    fun toQueryParamFormat(): String {
        val params = mutableListOf<Pair<String, String>>(
            "main_sdk_info" to mainSdkInfo.toString(),
            "device_os_platform" to deviceOsPlatform,
            "os_version" to osVersion,
        )

        // The extension_sdk_info key is left out entirely when no extension is registered. Several
        // extensions are comma-joined in the map's insertion order.
        if (extensionSdks.isNotEmpty()) {
            params.add(
                "extension_sdk_info" to extensionSdks.values.joinToString(",") { it.toString() }
            )
        }

        // Custom pairs come after the fixed keys and are not filtered, so a custom key equal to a
        // fixed one appears twice.
        params.addAll(customData.toList())

        return params.joinToString("&") { "${it.first}=${it.second}" }
    }
}
