/*
 * Pairs a session key with its service list and converts both to and from a Gson JsonObject.
 * Services are stored as one comma-joined string of each service's value. fromJson reads each
 * field on its own and returns null unless both come back as strings.
 */
package com.sendbird.android.internal.network.session

import com.sendbird.android.internal.constant.Service
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive

internal class SessionKeyInfo(val sessionKey: String, val services: List<Service>) {
    fun toJson(): JsonObject {
        val json = JsonObject()
        json.addProperty(KEY_SESSION_KEY, sessionKey)
        // For example, services with values a and b are written as "a,b".
        json.addProperty(KEY_SERVICES, services.joinToString(",") { it.value })
        return json
    }

    companion object {
        private const val KEY_SESSION_KEY = "session_key"
        private const val KEY_SERVICES = "services"
        /**
         * A missing key, a JSON null, an object or array value, or a failed string read makes that
         * field null and the whole result null. The exceptions raised along the way are caught and
         * logged, not thrown.
         */
        fun fromJson(json: JsonObject): SessionKeyInfo? {
            val sessionKey = if (json.has(KEY_SESSION_KEY)) {
                try {
                    when (val element = json.get(KEY_SESSION_KEY)) {
                        is JsonPrimitive -> try {
                            element.asString
                        } catch (e: Exception) {
                            Logger.dev("Json parse expected : String, actual: $element")
                            null
                        }
                        // non-primitive values fail the cast and are logged below
                        is JsonObject, is JsonArray -> json.get(KEY_SESSION_KEY) as String
                        else -> null
                    }
                } catch (e: Exception) {
                    Logger.d(e)
                    null
                }
            } else null

            val services = (if (json.has(KEY_SERVICES)) {
                try {
                    when (val element = json.get(KEY_SERVICES)) {
                        is JsonPrimitive -> try {
                            element.asString
                        } catch (e: Exception) {
                            Logger.dev("Json parse expected : String, actual: $element")
                            null
                        }
                        // non-primitive values fail the cast and are logged below
                        is JsonObject, is JsonArray -> json.get(KEY_SERVICES) as String
                        else -> null
                    }
                } catch (e: Exception) {
                    Logger.d(e)
                    null
                }
            } else null)
                ?.run { split(",").mapNotNull { Service.from(it) } }

            // A services string whose tokens all map to null still yields a SessionKeyInfo, with
            // an empty service list.
            return if (sessionKey != null && services != null) {
                SessionKeyInfo(sessionKey, services)
            } else {
                null
            }
        }
    }
}
