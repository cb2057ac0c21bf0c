// Stand-in for the Sendbird service behind the Sendbird Chat and Live SDKs (neither SDK is served by any registry):
// it reaches no server. This in-memory store is the server side: open channels, their participants, operators, mutes,
// bans and messages, a change log of message updates and deletes, registered users and the one client connection.
// The SDK stand-ins answer from it; tests and the app's API stand-in act here for other parties. Each change reaches
// the connected user's registered handlers on the main looper, when that user is in the channel and online.
package com.sendbird.android.standin

import com.sendbird.android.SendbirdChat
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.BaseChannelHandler
import com.sendbird.android.handler.OpenChannelHandler
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.ReplyType
import com.sendbird.android.message.Sender
import com.sendbird.android.message.UserMessage
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.user.RestrictedUser
import com.sendbird.android.user.User
import com.sendbird.live.SendbirdLive

object SendbirdServer {
    /** What one channel holds now (a copy). */
    data class ChannelInfo(
        val url: String, val name: String, val participants: List<String>, val operators: List<String>,
        val mutedUsers: List<String>, val bannedUsers: List<String>, val messages: List<BaseMessage>,
    )

    /** Most change-log entries one call returns; more are left for the next call (`hasMore`). */
    var changeLogPageSize = 100

    private class UserRec(val id: String, var token: String?, var nickname: String, var profileUrl: String,
                          var metaData: Map<String, String>)
    private class Msg(val id: Long, val sender: Sender, var text: String, var customType: String, var data: String,
                      val parentId: Long, val createdAt: Long, var updatedAt: Long)
    /** A mute or ban; [endAt] -1 = until lifted. */
    private class Restriction(val description: String?, val startAt: Long, val endAt: Long) {
        fun activeAt(t: Long) = endAt < 0 || t < endAt
    }
    private class Chan(val url: String, val name: String) {
        val participants = LinkedHashSet<String>()
        val operators = mutableListOf<String>()
        val muted = LinkedHashMap<String, Restriction>()
        val banned = LinkedHashMap<String, Restriction>()
        val messages = mutableListOf<Msg>() // by createdAt, then id
    }
    private class Change(val seq: Long, val time: Long, val url: String, val messageId: Long, val deleted: Boolean)
    private class Conn(val userId: String, var online: Boolean)

    private val users = LinkedHashMap<String, UserRec>()
    private val channels = LinkedHashMap<String, Chan>()
    private val changes = mutableListOf<Change>()
    private var conn: Conn? = null
    private var lastId = 0L
    private var lastSeq = 0L
    private var lastTime = 0L

    /** Empties the store and the SDK client state (handlers, init, connection): each test starts clean. */
    fun reset() {
        synchronized(this) {
            users.clear(); channels.clear(); changes.clear(); conn = null
            lastId = 0; lastSeq = 0; lastTime = 0; changeLogPageSize = 100
        }
        SendbirdChat.resetClient()
        SendbirdLive.resetClient()
    }

    // ---- users and the connection

    /** Registers [userId] with [accessToken] (null: any token is accepted), or updates the user. */
    @Synchronized
    fun registerUser(userId: String, accessToken: String?, nickname: String = "", profileUrl: String = "",
                     metaData: Map<String, String> = emptyMap()) {
        val u = users.getOrPut(userId) { UserRec(userId, null, "", "", emptyMap()) }
        u.token = accessToken; u.nickname = nickname; u.profileUrl = profileUrl; u.metaData = metaData
    }

    /** The connected user's id, null when no client is connected. */
    val connectedUserId: String? @Synchronized get() = conn?.userId

    /** The connection drops: the client starts reconnecting, and events meanwhile are missed. */
    fun dropConnection() {
        synchronized(this) { (conn?.takeIf { it.online } ?: return).online = false }
        SendbirdChat.deliverConnection { it.onReconnectStarted() }
    }

    /** The dropped connection comes back ([succeeded]) or the client gives up and is disconnected. */
    fun restoreConnection(succeeded: Boolean = true) {
        synchronized(this) {
            val c = conn?.takeIf { !it.online } ?: return
            if (succeeded) c.online = true else conn = null
        }
        SendbirdChat.deliverConnection { if (succeeded) it.onReconnectSucceeded() else it.onReconnectFailed() }
    }

    /** Opens the client's connection: the token must be the one registered; a user without one gets this one. */
    @Synchronized
    internal fun connect(userId: String, accessToken: String?): User {
        if (userId.isBlank()) throw SendbirdException("userId is empty", SendbirdException.ERR_INVALID_PARAMETER)
        val u = knownUser(userId)
        if (u.token == null) u.token = accessToken
        else if (u.token != accessToken)
            throw SendbirdException("Invalid access token", SendbirdException.ERR_INVALID_TOKEN)
        if (conn?.userId != userId) disconnect()
        conn = Conn(userId, true)
        return user(userId)
    }

    /** Closes the client's connection; the user leaves the channels it was in. Returns the user's id. */
    @Synchronized
    internal fun disconnect(): String? {
        val id = conn?.userId ?: return null
        channels.values.forEach { it.participants.remove(id) }
        conn = null
        return id
    }

    @Synchronized
    internal fun currentUser(): User? = conn?.let { user(it.userId) }

    // ---- channels

    /** Creates the open channel [url] (or returns, unchanged, the one that exists). */
    @Synchronized
    fun createChannel(url: String, name: String = url, operatorIds: List<String> = emptyList()): ChannelInfo {
        channels.getOrPut(url) { Chan(url, name).also { it.operators += operatorIds } }
        return getChannel(url)!!
    }

    @Synchronized
    fun getChannel(url: String): ChannelInfo? = channels[url]?.let { c ->
        val t = now(false)
        ChannelInfo(c.url, c.name, c.participants.toList(), c.operators.toList(),
            c.muted.filterValues { it.activeAt(t) }.keys.toList(),
            c.banned.filterValues { it.activeAt(t) }.keys.toList(),
            c.messages.map { message(c, it) })
    }

    /** Deletes channel [url] with its messages; a client in it hears onChannelDeleted. */
    fun deleteChannel(url: String) {
        val heard = synchronized(this) {
            val heard = hears(chan(url))
            channels.remove(url); changes.removeAll { it.url == url }
            heard
        }
        if (heard) SendbirdChat.deliverChannel(url, 0) { h, _ -> h.onChannelDeleted(url, ChannelType.OPEN) }
        SendbirdChat.forgetChannel(url)
    }

    /** [userId] enters channel [url] (an unknown user is registered). */
    fun enter(url: String, userId: String) {
        val (heard, n) = synchronized(this) {
            val c = chan(url)
            check(c.banned[userId]?.activeAt(now(false)) != true) { "$userId is banned from $url" }
            knownUser(userId)
            (c.participants.add(userId) && userId != conn?.userId && hears(c)) to c.participants.size
        }
        if (heard) deliverOpen(url, n) { h, ch ->
            h.onUserEntered(ch, user(userId)); h.onChannelParticipantCountChanged(listOf(ch))
        }
    }

    fun exit(url: String, userId: String) {
        val (heard, n) = synchronized(this) {
            val c = chan(url)
            (c.participants.remove(userId) && userId != conn?.userId && hears(c)) to c.participants.size
        }
        if (heard) deliverOpen(url, n) { h, ch ->
            h.onUserExited(ch, user(userId)); h.onChannelParticipantCountChanged(listOf(ch))
        }
    }

    /** The channel's operators become [userIds]. */
    fun setOperators(url: String, userIds: List<String>) {
        val heard = synchronized(this) {
            val c = chan(url); c.operators.clear(); c.operators += userIds; userIds.forEach { knownUser(it) }; hears(c)
        }
        if (heard) deliver(url) { h, ch -> h.onOperatorUpdated(ch) }
    }

    /** Mutes [userId] in [url] for [seconds] (-1: until unmuted). */
    fun mute(url: String, userId: String, seconds: Long = -1, description: String? = null) {
        val heard = synchronized(this) {
            val t = now(false); knownUser(userId)
            chan(url).muted[userId] = Restriction(description, t, if (seconds < 0) -1 else t + seconds * 1000)
            hears(chan(url))
        }
        if (heard) deliver(url) { h, ch -> h.onUserMuted(ch, restricted(userId)) }
    }

    fun unmute(url: String, userId: String) {
        val heard = synchronized(this) { chan(url).muted.remove(userId) != null && hears(chan(url)) }
        if (heard) deliver(url) { h, ch -> h.onUserUnmuted(ch, user(userId)) }
    }

    /** Bans [userId] from [url] for [seconds] (-1: until unbanned): the user is put out of the channel. */
    fun ban(url: String, userId: String, seconds: Long = -1, description: String? = null) {
        val (heardBan, heardExit, n) = synchronized(this) {
            val c = chan(url); val t = now(false); knownUser(userId)
            val heard = hears(c)
            c.banned[userId] = Restriction(description, t, if (seconds < 0) -1 else t + seconds * 1000)
            val left = c.participants.remove(userId)
            Triple(heard, left && userId != conn?.userId && hears(c), c.participants.size)
        }
        if (heardBan) SendbirdChat.deliverChannel(url, n) { h, ch -> h.onUserBanned(ch, restricted(userId)) }
        if (heardExit) deliverOpen(url, n) { h, ch ->
            h.onUserExited(ch, user(userId)); h.onChannelParticipantCountChanged(listOf(ch))
        }
    }

    fun unban(url: String, userId: String) {
        val heard = synchronized(this) { chan(url).banned.remove(userId) != null && hears(chan(url)) }
        if (heard) deliver(url) { h, ch -> h.onUserUnbanned(ch, user(userId)) }
    }

    // ---- messages

    /**
     * [userId] posts [text] to [url] (an unknown user is registered; [senderMetaData] replaces the user's metadata).
     * [createdAt] places an older message (default: now). A client in the channel hears onMessageReceived.
     */
    fun postMessage(url: String, userId: String, text: String, customType: String = "", data: String = "",
                    parentMessageId: Long = 0, senderMetaData: Map<String, String>? = null,
                    createdAt: Long? = null): UserMessage {
        val (m, heard) = synchronized(this) {
            knownUser(userId); senderMetaData?.let { users[userId]!!.metaData = it }
            val c = chan(url)
            val m = store(c, userId, text, customType, data, parentMessageId, createdAt)
            m to hears(c)
        }
        if (heard) deliver(url) { h, ch -> h.onMessageReceived(ch, m) }
        return m
    }

    /** Changes message [messageId] of [url] (null: field kept); logged as an update, heard as onMessageUpdated. */
    fun updateMessage(url: String, messageId: Long, text: String? = null, customType: String? = null,
                      data: String? = null): UserMessage {
        val (m, heard) = synchronized(this) {
            val c = chan(url)
            val m = requireNotNull(c.messages.find { it.id == messageId }) { "no message $messageId in $url" }
            text?.let { m.text = it }; customType?.let { m.customType = it }; data?.let { m.data = it }
            m.updatedAt = now()
            changes += Change(++lastSeq, m.updatedAt, url, messageId, false)
            message(c, m) to hears(c)
        }
        if (heard) deliver(url) { h, ch -> h.onMessageUpdated(ch, m) }
        return m
    }

    /** Deletes message [messageId] of [url]; logged as a delete, heard as onMessageDeleted. */
    fun deleteMessage(url: String, messageId: Long) {
        val heard = synchronized(this) {
            val c = chan(url)
            require(c.messages.removeAll { it.id == messageId }) { "no message $messageId in $url" }
            changes += Change(++lastSeq, now(), url, messageId, true)
            hears(c)
        }
        if (heard) deliver(url) { h, ch -> h.onMessageDeleted(ch, messageId) }
    }

    // ---- what the SDK stand-in asks for the connected user (SendbirdException on refusal)

    @Synchronized
    internal fun participantCount(url: String): Int = channels[url]?.participants?.size ?: 0

    @Synchronized
    internal fun checkChannel(url: String): Int { online(); return sdkChan(url).participants.size }

    @Synchronized
    internal fun enterSelf(url: String): Int {
        val me = online(); val c = sdkChan(url)
        if (c.banned[me]?.activeAt(now(false)) == true)
            throw SendbirdException("You are banned from this channel", SendbirdException.ERR_USER_BANNED)
        c.participants.add(me)
        return c.participants.size
    }

    @Synchronized
    internal fun exitSelf(url: String): Int {
        val me = online(); val c = sdkChan(url)
        c.participants.remove(me)
        return c.participants.size
    }

    /** The connected user sends a message; it does not come back to the sender as onMessageReceived. */
    @Synchronized
    internal fun sendSelf(url: String, text: String, customType: String, data: String, parentId: Long): UserMessage {
        val me = online(); val c = sdkChan(url)
        if (me !in c.participants) throw SendbirdException("Not a participant", SendbirdException.ERR_NOT_A_PARTICIPANT)
        if (c.muted[me]?.activeAt(now(false)) == true)
            throw SendbirdException("You are muted", SendbirdException.ERR_USER_MUTED)
        return store(c, me, text, customType, data, parentId, null)
    }

    /** Messages around [ts] as MessageListParams asks (sizes, inclusive, reverse, senders, replies). */
    @Synchronized
    internal fun messagesByTimestamp(url: String, ts: Long, p: MessageListParams): List<BaseMessage> {
        online()
        val c = sdkChan(url)
        val senders = p.senderUserIds?.filterNotNull()?.takeIf { it.isNotEmpty() }?.toSet()
        val pool = c.messages.filter {
            (senders == null || it.sender.userId in senders) && (p.replyType == ReplyType.ALL || it.parentId == 0L)
        }
        val before = pool.filter { it.createdAt < ts || (p.isInclusive && it.createdAt == ts) }
            .takeLast(p.previousResultSize.coerceAtLeast(0))
        val after = pool.filter { it.createdAt > ts }.take(p.nextResultSize.coerceAtLeast(0))
        val page = (before + after).map { message(c, it) }
        return if (p.isReverse) page.reversed() else page
    }

    internal class ChangeLogs(val updated: List<BaseMessage>, val deletedIds: List<Long>, val hasMore: Boolean,
                              val token: String)

    /** Updates and deletes in [url] after [sinceTime], or after [sinceToken]; one page of [changeLogPageSize]. */
    @Synchronized
    internal fun changeLogs(url: String, sinceTime: Long?, sinceToken: String?): ChangeLogs {
        online()
        val c = sdkChan(url)
        val since = if (sinceTime != null) null else if (sinceToken == null) 0L else sinceToken.toLongOrNull()
            ?: throw SendbirdException("Invalid token", SendbirdException.ERR_INVALID_PARAMETER)
        val all = changes.filter { it.url == url && if (since == null) it.time > sinceTime!! else it.seq > since }
        val page = all.take(changeLogPageSize.coerceAtLeast(1))
        val hasMore = all.size > page.size
        val last = page.associateBy { it.messageId } // the latest entry per message
        val updated = last.values.filter { !it.deleted }
            .mapNotNull { e -> c.messages.find { it.id == e.messageId }?.let { message(c, it) } }
        val deleted = last.values.filter { it.deleted }.map { it.messageId }
        return ChangeLogs(updated, deleted, hasMore, (if (hasMore) page.last().seq else lastSeq).toString())
    }

    @Synchronized
    internal fun operators(url: String): List<User> { online(); return sdkChan(url).operators.map { user(it) } }

    internal class MutedInfo(val isMuted: Boolean, val description: String?, val startAt: Long, val endAt: Long,
                    val remaining: Long)

    @Synchronized
    internal fun mutedInfo(url: String): MutedInfo {
        val me = online(); val t = now(false)
        val r = sdkChan(url).muted[me]?.takeIf { it.activeAt(t) } ?: return MutedInfo(false, null, -1, -1, -1)
        return MutedInfo(true, r.description, r.startAt, r.endAt, if (r.endAt < 0) -1 else r.endAt - t)
    }

    // ---- inner workings

    /** Server time in ms; each event gets a later time than the one before. */
    private fun now(advance: Boolean = true): Long {
        val t = maxOf(System.currentTimeMillis(), if (advance) lastTime + 1 else lastTime)
        lastTime = t
        return t
    }

    private fun chan(url: String) = channels[url] ?: throw IllegalArgumentException("no channel $url")

    private fun sdkChan(url: String) =
        channels[url] ?: throw SendbirdException("Channel not found: $url", SendbirdException.ERR_NOT_FOUND)

    /** The connected user's id; refused while no connection is up. */
    private fun online(): String = conn?.takeIf { it.online }?.userId
        ?: throw SendbirdException("Connection required", SendbirdException.ERR_CONNECTION_REQUIRED)

    /** Whether the connected client hears events of channel [c]: it is online and in the channel. */
    private fun hears(c: Chan) = conn?.let { it.online && it.userId in c.participants } ?: false

    private fun knownUser(id: String) = users.getOrPut(id) { UserRec(id, null, "", "", emptyMap()) }

    @Synchronized
    private fun user(id: String): User = knownUser(id).let { User(it.id, it.nickname, it.profileUrl, it.metaData) }

    @Synchronized
    private fun restricted(id: String) =
        knownUser(id).let { RestrictedUser(it.id, it.nickname, it.profileUrl, it.metaData) }

    private fun store(c: Chan, userId: String, text: String, customType: String, data: String, parentId: Long,
                      createdAt: Long?): UserMessage {
        val u = knownUser(userId)
        val t = createdAt ?: now()
        val sender = Sender(u.id, u.nickname, u.profileUrl, u.metaData)
        val m = Msg(++lastId, sender, text, customType, data, parentId, t, t)
        val at = c.messages.indexOfFirst { it.createdAt > t }
        if (at < 0) c.messages += m else c.messages.add(at, m)
        return message(c, m)
    }

    private fun message(c: Chan, m: Msg) =
        UserMessage(m.id, c.url, m.text, m.customType, m.data, m.sender, m.parentId, m.createdAt, m.updatedAt)

    /** Delivers a channel event; the channel object shows the participant count of the moment of the event. */
    private fun deliver(url: String, event: (BaseChannelHandler, OpenChannel) -> Unit) =
        SendbirdChat.deliverChannel(url, participantCount(url), event)

    private fun deliverOpen(url: String, count: Int, event: (OpenChannelHandler, OpenChannel) -> Unit) =
        SendbirdChat.deliverChannel(url, count) { h, ch -> (h as? OpenChannelHandler)?.let { event(it, ch) } }
}
