package com.sendbird.android.poll

import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.utils.getAsOrNull
import com.sendbird.android.params.PollCreateParams
import com.sendbird.android.shadow.com.google.gson.JsonArray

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

    public companion object
}
