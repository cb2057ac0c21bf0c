package com.sendbird.android.poll

import com.sendbird.android.SendbirdChat
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.PollHandler
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.utils.runOnThreadOption
import com.sendbird.android.params.PollCreateParams
import com.sendbird.android.params.PollRetrievalParams
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonObject

@Suppress("CanBeVal", "NON_EXPORTABLE_TYPE")
public class Poll internal constructor(
    private val context: SendbirdContext,
    public val id: Long,
    public val messageId: Long,
    title: String,
    data: PollData?,
    voterCount: Long,
    options: List<PollOption>,
    createdBy: String?,
    allowUserSuggestion: Boolean,
    allowMultipleVotes: Boolean,
    createdAt: Long,
    updatedAt: Long,
    closeAt: Long,
    status: PollStatus,
    votedPollOptionIds: List<Long>,
) {
    /**
     * Public callers can only read these properties, because their setters are internal.
     */
    public var title: String = title
        internal set

    public var data: PollData? = data
        internal set

    public var voterCount: Long = voterCount
        internal set

    public var options: List<PollOption> = options
        internal set

    public var createdBy: String? = createdBy
        internal set

    public var allowUserSuggestion: Boolean = allowUserSuggestion
        internal set

    public var allowMultipleVotes: Boolean = allowMultipleVotes
        internal set

    public var createdAt: Long = createdAt
        internal set

    public var updatedAt: Long = updatedAt
        internal set

    public var closeAt: Long = closeAt
        internal set

    public var status: PollStatus = status
        internal set

    public var votedPollOptionIds: List<Long> = votedPollOptionIds
        internal set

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
        createdBy: String?,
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

    /**
     * Serializes the Poll object.
     *
     * @return The serialized ByteArray of the Poll object.
     */
    public fun serialize(): ByteArray = serializer.serialize(this)

    internal fun toJson(): JsonObject {
        return JsonObject().also {
            it.addProperty("id", id)
            it.addProperty("message_id", messageId)
            it.addProperty("title", title)
            // Gson stores a null data value as JSON null, so the key is always present. The same
            // applies to a null created_by.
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
    }
}
