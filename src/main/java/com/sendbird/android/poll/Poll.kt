package com.sendbird.android.poll

import com.sendbird.android.SendbirdChat
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.PollHandler
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.utils.getAsOrNull
import com.sendbird.android.internal.utils.runOnThreadOption
import com.sendbird.android.params.PollCreateParams
import com.sendbird.android.params.PollRetrievalParams
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive

/**
 * A class that represents a poll.
 * Contains poll metadata which can be fetched using [Poll.get] or can be created using [Poll.create].
 * The poll can be included in a user [Message] if a user chooses to send the [Message] with an associated [PollCreateParams].
 */
public class Poll @JvmOverloads internal constructor(
    context: SendbirdContext,
    id: Long,
    messageId: Long,
    title: String,
    data: PollData?,
    voterCount: Long,
    options: List<PollOption>,
    createdBy: String,
    allowUserSuggestion: Boolean,
    allowMultipleVotes: Boolean,
    createdAt: Long,
    updatedAt: Long,
    closeAt: Long,
    status: PollStatus,
    votedPollOptionIds: List<Long> = emptyList()
) {
    internal val context: SendbirdContext = context

    /**
     * Returns the poll ID that uniquely identifies the poll.
     */
    public val id: Long = id

    /**
     * Returns the unique message ID for each message.
     */
    public val messageId: Long = messageId

    /**
     * Returns the title of the poll.
     */
    public var title: String = title
        private set

    /**
     * Returns the voter count.
     */
    public var voterCount: Long = voterCount
        private set

    /**
     * Returns the list of options of the poll.
     */
    public var options: List<PollOption> = options
        private set

    /**
     * Returns the user ID of the creator of the poll.
     */
    public var createdBy: String = createdBy
        private set

    /**
     * Returns if the poll allows user suggestion.
     */
    public var allowUserSuggestion: Boolean = allowUserSuggestion
        private set

    /**
     * Returns if the poll allows multiple votes.
     */
    public var allowMultipleVotes: Boolean = allowMultipleVotes
        private set

    /**
     * Returns the time when the poll was created in milliseconds (ms).
     */
    public var createdAt: Long = createdAt
        private set

    /**
     * Returns the time when the poll was updated in milliseconds (ms).
     */
    public var updatedAt: Long = updatedAt
        private set

    /**
     * Returns the period when the poll closes in milliseconds (ms).
     */
    public var closeAt: Long = closeAt
        private set

    /**
     * Returns the poll status.
     */
    public var status: PollStatus = status
        private set

    /**
     * Returns the list of voted poll option IDs.
     */
    public var votedPollOptionIds: List<Long> = votedPollOptionIds
        private set

    internal var data: PollData? = data
        private set

    /**
     * Serializes a `Poll` object to a byte array.
     */
    public fun serialize(): ByteArray {
        // The put order is the byte layout, so every field must be written in this exact order.
        val byteSerializer = ByteSerializer()
        byteSerializer.putLong(id)
        byteSerializer.putLong(messageId)
        byteSerializer.putString(title)
        // A presence flag comes before the data bytes so that a null data can be told apart when
        // the bytes are read back.
        data?.also {
            byteSerializer.putBoolean(true)
            byteSerializer.putByteArray(it.serialize())
        } ?: byteSerializer.putBoolean(false)
        byteSerializer.putLong(voterCount)
        // Each list is preceded by its size so that its end can be found when reading.
        byteSerializer.putInt(options.size)
        options.forEach {
            byteSerializer.putByteArray(it.serialize())
        }
        byteSerializer.putString(createdBy)
        byteSerializer.putBoolean(allowUserSuggestion)
        byteSerializer.putBoolean(allowMultipleVotes)
        byteSerializer.putLong(createdAt)
        byteSerializer.putLong(updatedAt)
        byteSerializer.putLong(closeAt)
        byteSerializer.putEnum(status)

        byteSerializer.putInt(votedPollOptionIds.size)
        votedPollOptionIds.forEach {
            byteSerializer.putLong(it)
        }

        return byteSerializer.packBytes()
    }

    /**
     * Checks whether the given [Poll] is a subset of another [Poll].
     */
    public fun contains(other: Any?): Boolean {
        if (other !is Poll) {
            return false
        }

        // Only one direction is checked: this poll may hold extra options or voted ids and still
        // match. The messageId, createdBy, createdAt and closeAt fields are not compared.
        return id == other.id &&
                voterCount == other.voterCount &&
                allowMultipleVotes == other.allowMultipleVotes &&
                allowUserSuggestion == other.allowUserSuggestion &&
                updatedAt == other.updatedAt &&
                status == other.status &&
                title == other.title &&
                votedPollOptionIds.containsAll(other.votedPollOptionIds) &&
                options.containsAll(other.options)
    }

    /**
     * The newest stamp on each side is the larger of the poll's updatedAt and its latest option's
     * updatedAt, with -1 when there are no options. Example: poll 100 with options 120 and 90
     * gives 120; an event at 110 with no options gives 110, so this poll counts as newer.
     */
    private fun isNewerThan(otherUpdatedAt: Long, otherOptions: List<PollOption>) =
        maxOf(
            this.updatedAt,
            options.maxByOrNull { it.updatedAt }?.updatedAt ?: -1L
        ) > maxOf(
            otherUpdatedAt,
            otherOptions.maxByOrNull { it.updatedAt }?.updatedAt ?: -1L
        )

    public fun applyPollUpdateEvent(event: PollUpdateEvent): Boolean {
        if (id != event.pollId) {
            Logger.w("current poll id is $id but tried to apply PEDI with poll id ${event.pollId}")
            return false
        }

        val rawJson = event.rawJson
        val incomingUpdatedAt =
            rawJson?.getAsOrNull<Long>("updated_at") ?: -1L
        // Non-object entries are skipped, and options that fail to parse are dropped.
        val incomingOptions = rawJson!!
            .getAsOrNull<JsonArray>("options")
            ?.filter { it.isJsonObject }
            ?.mapNotNull { PollOption.newInstance(context, it.asJsonObject) }
            ?: emptyList()

        // Equal stamps do not count as newer, so an event with the same stamp is still applied.
        if (isNewerThan(
                incomingUpdatedAt,
                incomingOptions
            )
        ) {
            Logger.i("current poll's updated at($updatedAt) is bigger than event's updated at(${event.rawJson}).")
            return false
        }

        // The event must be applied before the next step so that options already reflect it.
        // Duplicate voted ids collapse to one.
        applyJson(rawJson)
        // keep only the voted ids that still belong to an existing option
        votedPollOptionIds = votedPollOptionIds
            .toSet()
            .intersect(
                options.map { it.id }.toSet()
            )
            .toList()
        return true
    }

    /**
     * If the event targets a different poll id, nothing is changed and false is returned.
     */
    public fun applyPollVoteEvent(event: PollVoteEvent): Boolean {
        @Suppress("CascadeIf")
        if (this.id != event.pollId) {
            Logger.w("current poll id is ${this.id} but tried to apply VOTE with poll id ${event.pollId}")
            return false
        } else {
            // Each option receives the event first, and then the poll's own fields are updated
            // from the event's raw JSON.
            options.forEach { it.applyPollVoteEvent(event) }
            applyJson(event.rawJson)
            return true
        }
    }

    /**
     * The new Poll keeps this instance's context, and every other field comes from the arguments.
     */
    internal fun copy(
        id: Long,
        messageId: Long,
        title: String,
        data: PollData?,
        voterCount: Long,
        options: List<PollOption>,
        createdBy: String,
        allowUserSuggestion: Boolean,
        allowMultipleVotes: Boolean,
        createdAt: Long,
        updatedAt: Long,
        closeAt: Long,
        status: PollStatus,
        votedPollOptionIds: List<Long>,
    ): Poll = Poll(
        context,
        id,
        messageId,
        title,
        data,
        voterCount,
        options,
        createdBy,
        allowUserSuggestion,
        allowMultipleVotes,
        createdAt,
        updatedAt,
        closeAt,
        status,
        votedPollOptionIds
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) { return true; }
        // An exact class match is required, so an instance of any subclass is never equal to a
        // Poll.
        if (other?.javaClass != Poll::class.java) { return false; }

        other as Poll

        // Equality uses only id and messageId, so two snapshots of the same poll are equal even
        // when their titles, votes or status differ.
        return this.id == other.id && this.messageId == other.messageId
    }

    override fun hashCode(): Int {
        // This must stay consistent with equals, so it hashes only id and messageId. For example,
        // id 1 and messageId 2 give 31 * 1.hashCode() + 2.hashCode().
        var result = id.hashCode()
        result = 31 * result + messageId.hashCode()
        return result
    }

    internal fun toJson(): JsonObject {
        return JsonObject().also {
            it.addProperty("id", id)
            it.addProperty("message_id", messageId)
            it.addProperty("title", title)
            // Gson stores a null data value as JSON null, so the key is always present.
            it.add("data", data?.toJson())
            it.addProperty("voter_count", voterCount)

            val jsonOptions = JsonArray()
            options.forEach {
                jsonOptions.add(it.toJson())
            }
            it.add("options", jsonOptions)
            it.addProperty("created_by", createdBy)
            it.addProperty("allow_user_suggestion", allowUserSuggestion)
            it.addProperty("allow_multiple_votes", allowMultipleVotes)
            it.addProperty("created_at", createdAt)
            it.addProperty("updated_at", updatedAt)
            it.addProperty("close_at", closeAt)
            // The status is written as its value field, not as the enum constant name.
            it.addProperty("status", status.value)

            val jsonVotedOptionIds = JsonArray()
            votedPollOptionIds.forEach {
                jsonVotedOptionIds.add(it)
            }
            it.add("voted_option_ids", jsonVotedOptionIds)
        }
    }

    override fun toString(): String {
        return "Poll(id=$id, messageId=$messageId, title='$title', data=$data, voterCount=$voterCount, " + "options=$options, createdBy=$createdBy, allowUserSuggestion=$allowUserSuggestion, " + "allowMultipleVotes=$allowMultipleVotes, createdAt=$createdAt, updatedAt=$updatedAt, " + "closeAt=$closeAt, status=$status, votedPollOptionIds=$votedPollOptionIds)"
    }

    public companion object {
        /**
         * Deserializes the original Poll object from its serialized ByteArray.
         *
         * @param data The serialized data of the original Poll object.
         */
        public fun buildFromSerializedData(data: ByteArray): Poll? {
            // If the first deserialize call returns null, a second call with the flag set to false
            // is tried. The result is null only when both attempts fail.
            return serializer.deserialize(data) ?: serializer.deserialize(data, false)
        }

        /**
         * Creates a Poll in a channel.
         *
         * @param params    a parameter of a Poll object
         * @param handler   a handler is called when creating the poll is done
         */
        public fun create(params: PollCreateParams, handler: PollHandler) {
            SendbirdChat.sendbirdChatMain.pollManager.createPoll(
                params.copy()
            ) { poll, e ->
                runOnThreadOption(handler) { it.onResult(poll, e) }
            }
        }

        /**
         * Retrieves the poll in the chat message by specifying a poll object ID.
         *
         * @param params    a parameter of a Poll object
         * @param handler   a handler is called when getting the poll is done
         * @exception SendbirdException passed to the handler when the request fails
         */
        public fun get(params: PollRetrievalParams, handler: PollHandler) {
            SendbirdChat.sendbirdChatMain.pollManager.getPoll(
                params.copy()
            ) { poll, e ->
                runOnThreadOption(handler) { it.onResult(poll, e) }
            }
        }

        /**
         * Parses one server JSON object into a Poll.
         */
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
