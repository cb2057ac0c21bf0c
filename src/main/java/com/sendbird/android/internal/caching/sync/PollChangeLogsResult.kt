/*
 * Parses one page of poll change logs from a server JSON response into updated polls, deleted poll
 * ids, a continuation token and a has-more flag. The secondary constructor runs four companion
 * parsers over the same JsonObject. Each parser reads one key through a field helper that returns
 * null instead of throwing. Per-element converters then drop unreadable entries. The two lists may
 * be absent and fall back to empty lists, while the token and the flag are required.
 */
package com.sendbird.android.internal.caching.sync

import com.sendbird.android.exception.SendbirdMalformedDataException
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.utils.messageBuilder
import com.sendbird.android.poll.Poll
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive

internal class PollChangeLogsResult(
    val updatedPolls: List<Poll>,
    val deletedPollIds: List<Long>,
    val token: String,
    val hasMore: Boolean
) {
    /**
     * The largest updatedAt among the updated polls, or 0 when the list is empty. For example,
     * polls at 100 and 250 give 250. Only toString reads it.
     */
    private val latestUpdatedTs = updatedPolls.maxOfOrNull {
        it.updatedAt
    } ?: 0L

    /**
     * The parsers run in argument order. A missing or unreadable next or has_more throws
     * SendbirdMalformedDataException out of this constructor, so no partial result is built.
     */
    constructor(context: SendbirdContext, response: JsonObject) : this(
        parseUpdatedPolls(context, response),
        parseDeletedPollIds(response),
        parseNext(response),
        parseHasMore(response)
    )

    override fun toString(): String {
        return "PollChangeLogsResult{" +
            "updatedPolls=$updatedPolls" +
            ", deletedPollIds=$deletedPollIds" +
            ", token='$token'" +
            ", hasMore=$hasMore" +
            ", latestUpdatedTs=$latestUpdatedTs" +
            '}'
    }

    private companion object {
        private fun parseUpdatedPolls(
            context: SendbirdContext,
            response: JsonObject
        ): List<Poll> {
            // Elements that are not objects, including JSON nulls, are dropped. An updated array
            // of [{...}, 5, null] therefore yields one Poll.
            return arrayField(response, "updated")?.asSequence()
                ?.mapNotNull { jsonElement -> jsonElement.toJsonObject() }
                ?.map { jsonObject -> Poll.newInstance(context, jsonObject) }
                ?.toList()
                ?: emptyList()
        }

        private fun parseDeletedPollIds(response: JsonObject): List<Long> {
            // Gson's asLong also accepts numeric strings, so "42" becomes 42L. A value like "abc"
            // or an object is logged and skipped instead of failing the whole page.
            return arrayField(response, "deleted")?.asSequence()
                ?.mapNotNull { jsonElement -> jsonElement.toLong() }
                ?.toList()
                ?: emptyList()
        }

        /**
         * asString also converts number and boolean primitives to their text form, so a numeric
         * next value is accepted as the token.
         */
        private fun parseNext(response: JsonObject): String {
            return stringField(response, "next")
                ?: throw SendbirdMalformedDataException(messageBuilder("String", "next", response))
        }

        private fun parseHasMore(response: JsonObject): Boolean {
            // For a non-boolean primitive, Gson parses its string form, so "TRUE" gives true while
            // "yes" or 1 gives false rather than an error.
            return booleanField(response, "has_more")
                ?: throw SendbirdMalformedDataException(messageBuilder("Boolean", "has_more", response))
        }

        // Primitives are converted; objects and arrays are cast as-is, and a failed cast is logged and yields null.
        private fun arrayField(response: JsonObject, key: String): JsonArray? {
            // A present key whose value is JSON null reaches the else branch, since JsonNull is
            // not a primitive, and returns null just like an absent key.
            if (!response.has(key)) return null
            return try {
                // A primitive can never be read as an array, so for a primitive asJsonArrayOrNull
                // logs a dev message and returns null.
                when (val element = response[key]) {
                    is JsonPrimitive -> element.asJsonArrayOrNull()
                    is JsonObject, is JsonArray -> element as JsonArray
                    else -> null
                }
            } catch (e: Exception) {
                // The exception is logged at debug level and swallowed. The caller's elvis
                // operator then chooses between an empty list and a thrown exception.
                Logger.d(e)
                null
            }
        }

        private fun stringField(response: JsonObject, key: String): String? {
            if (!response.has(key)) return null
            return try {
                when (val element = response[key]) {
                    is JsonPrimitive -> element.asStringOrNull()
                    is JsonObject, is JsonArray -> element as String
                    else -> null
                }
            } catch (e: Exception) {
                Logger.d(e)
                null
            }
        }

        private fun booleanField(response: JsonObject, key: String): Boolean? {
            if (!response.has(key)) return null
            return try {
                when (val element = response[key]) {
                    is JsonPrimitive -> element.asBooleanOrNull()
                    is JsonObject, is JsonArray -> element as Boolean
                    else -> null
                }
            } catch (e: Exception) {
                Logger.d(e)
                null
            }
        }

        /**
         * All these converters follow the same pattern. Gson throws on a type mismatch, and the
         * catch turns that into null, staying silent for JsonNull and logging a dev message for
         * anything else.
         */
        private fun JsonElement.asJsonArrayOrNull(): JsonArray? {
            return try {
                asJsonArray
            } catch (e: Exception) {
                when (this) {
                    is JsonNull -> null
                    else -> {
                        Logger.dev("Json parse expected : JsonArray, actual: $this")
                        null
                    }
                }
            }
        }

        private fun JsonElement.asStringOrNull(): String? {
            return try {
                asString
            } catch (e: Exception) {
                when (this) {
                    is JsonNull -> null
                    else -> {
                        Logger.dev("Json parse expected : String, actual: $this")
                        null
                    }
                }
            }
        }

        private fun JsonElement.asBooleanOrNull(): Boolean? {
            return try {
                asBoolean
            } catch (e: Exception) {
                when (this) {
                    is JsonNull -> null
                    else -> {
                        Logger.dev("Json parse expected : Boolean, actual: $this")
                        null
                    }
                }
            }
        }

        /**
         * This is applied only to array elements, which is the one place a JsonNull can reach
         * these converters.
         */
        private fun JsonElement.toJsonObject(): JsonObject? {
            return try {
                asJsonObject
            } catch (e: Exception) {
                when (this) {
                    is JsonNull -> null
                    else -> {
                        Logger.dev("Json parse expected : JsonObject, actual: $this")
                        null
                    }
                }
            }
        }

        private fun JsonElement.toLong(): Long? {
            return try {
                asLong
            } catch (e: Exception) {
                when (this) {
                    is JsonNull -> null
                    else -> {
                        Logger.dev("Json parse expected : Long, actual: $this")
                        null
                    }
                }
            }
        }
    }
}
