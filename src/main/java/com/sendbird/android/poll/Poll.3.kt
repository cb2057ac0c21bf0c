package com.sendbird.android.poll

import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive

/**
 * Instances come only from newInstance, which parses one server JSON object into an immutable
 * snapshot.
 */
public class Poll private constructor(
    internal val context: SendbirdContext,
    public val id: Long,
    public val messageId: Long,
    public val title: String,
    public val data: PollData,
    public val voterCount: Long,
    /** Options of the poll */
    public val options: List<PollOption>,
    public val createdBy: String,
    /** Allow voters to submit suggestions */
    public val allowUserSuggestion: Boolean,
    /** Allows voters to cast multiple votes */
    public val allowMultipleVotes: Boolean,
    public val createdAt: Long,
    public val updatedAt: Long,
    public val closeAt: Long,
    public val status: PollStatus,
    /** Poll option ids that were voted */
    public val votedOptionIds: List<Long>
) {

    public companion object {

        @JvmSynthetic
        internal fun newInstance(context: SendbirdContext, obj: JsonObject): Poll {
            // -1 marks a missing or unreadable id, voter count or timestamp, while messageId falls
            // back to 0 instead.
            val id: Long = obj.parseLong("id") ?: -1L
            val messageId: Long = obj.parseLong("message_id") ?: 0L
            val title: String = obj.parseString("title") ?: "DEFAULT_POLL_TITLE"
            val data: PollData = PollData.create(obj["data"])
            val voterCount: Long = obj.parseLong("voter_count") ?: -1L
            // Non-object entries and options that PollOption.newInstance rejects are dropped, so
            // this list can be shorter than the JSON array. A missing or mistyped array gives an
            // empty list.
            val options: List<PollOption> = obj.parseArray("options")
                ?.filterIsInstance<JsonObject>()
                ?.mapNotNull { optionObj -> PollOption.newInstance(context, optionObj) }
                ?: emptyList()
            val createdBy: String = obj.parseString("created_by") ?: "POLL_DETAILS_DEFAULT_CREATED_BY"
            val allowUserSuggestion: Boolean = obj.parseBoolean("allow_user_suggestion") ?: false
            val allowMultipleVotes: Boolean = obj.parseBoolean("allow_multiple_votes") ?: false
            val createdAt: Long = obj.parseLong("created_at") ?: -1L
            val updatedAt: Long = obj.parseLong("updated_at") ?: -1L
            val closeAt: Long = obj.parseLong("close_at") ?: -1L
            val status: PollStatus = PollStatus.from(obj.parseString("status"))
            // Unreadable entries are skipped one by one rather than discarding the whole list.
            // Numeric strings are accepted, so "12" becomes 12.
            val votedOptionIds: List<Long> = obj.parseArray("voted_option_ids")
                ?.mapNotNull { it.parseLongElement() }
                ?: emptyList()

            return Poll(
                context, id, messageId, title, data, voterCount,
                options, createdBy, allowUserSuggestion,
                allowMultipleVotes, createdAt, updatedAt,
                closeAt, status, votedOptionIds
            )
        }

        // Objects and arrays are cast directly, so a type mismatch is logged as an exception.
        private fun JsonObject.parseLong(key: String): Long? {
            // A missing key returns null silently. Only a key that is present but unreadable gets
            // logged.
            return if (!this.has(key)) {
                null
            } else {
                try {
                    when (val element = this[key]) {
                        is JsonPrimitive -> element.parseLongElement()
                        is JsonObject, is JsonArray -> element as Long
                        else -> null
                    }
                } catch (e: Exception) {
                    Logger.d(e)
                    null
                }
            }
        }

        private fun JsonElement.parseLongElement(): Long? {
            return try {
                asLong
            } catch (e: Exception) {
                // An explicit JSON null counts as absent and is not logged. Any other unreadable
                // value, such as a non-numeric string, is logged and yields null.
                if (this !is JsonNull) {
                    Logger.dev("Json parse expected : Long, actual: $this")
                }
                null
            }
        }

        private fun JsonObject.parseString(key: String): String? {
            return if (!this.has(key)) {
                null
            } else {
                try {
                    when (val element = this[key]) {
                        is JsonPrimitive -> try {
                            // A number or boolean primitive comes back as its text, so 5 gives
                            // "5".
                            element.asString
                        } catch (e: Exception) {
                            Logger.dev("Json parse expected : String, actual: $element")
                            null
                        }
                        is JsonObject, is JsonArray -> element as String
                        else -> null
                    }
                } catch (e: Exception) {
                    Logger.d(e)
                    null
                }
            }
        }

        private fun JsonObject.parseBoolean(key: String): Boolean? {
            return if (!this.has(key)) {
                null
            } else {
                try {
                    when (val element = this[key]) {
                        is JsonPrimitive -> try {
                            // A non-boolean string or a number reads as false here rather than
                            // reaching the catch, so "yes" gives false, not null.
                            element.asBoolean
                        } catch (e: Exception) {
                            Logger.dev("Json parse expected : Boolean, actual: $element")
                            null
                        }
                        is JsonObject, is JsonArray -> element as Boolean
                        else -> null
                    }
                } catch (e: Exception) {
                    Logger.d(e)
                    null
                }
            }
        }


        private fun JsonObject.parseArray(key: String): JsonArray? {
            return if (!this.has(key)) null else {
                try {
                    when (val element = this[key]) {
                        is JsonPrimitive -> try {
                            element.asJsonArray
                        } catch (e: Exception) {
                            Logger.dev("Json parse expected : JsonArray, actual: $element")
                            null
                        }
                        is JsonObject -> element as JsonArray
                        is JsonArray -> element
                        else -> null
                    }
                } catch (e: Exception) {
                    Logger.d(e)
                    null
                }
            }
        }
    }
}
