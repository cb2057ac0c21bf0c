// Stand-in for the Sendbird Chat SDK's handler types (the SDK is not served by any registry; the stand-in reaches no
// server). The in-memory store standin.SendbirdServer calls them on the main looper.
package com.sendbird.android.handler

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.UserMessage
import com.sendbird.android.user.RestrictedUser
import com.sendbird.android.user.User

interface InitResultHandler {
    fun onInitFailed(e: SendbirdException)
    fun onInitSucceed()
    fun onMigrationStarted()
}

fun interface ConnectHandler { fun onConnected(user: User?, e: SendbirdException?) }

fun interface DisconnectHandler { fun onDisconnected() }

interface ConnectionHandler {
    fun onConnected(userId: String)
    fun onDisconnected(userId: String)
    fun onReconnectStarted()
    fun onReconnectSucceeded()
    fun onReconnectFailed()
}

fun interface CompletionHandler { fun onResult(e: SendbirdException?) }

fun interface OpenChannelCallbackHandler { fun onResult(openChannel: OpenChannel?, e: SendbirdException?) }

fun interface BaseMessagesHandler { fun onResult(messages: List<BaseMessage>?, e: SendbirdException?) }

fun interface UserMessageHandler { fun onResult(message: UserMessage?, e: SendbirdException?) }

fun interface UsersHandler { fun onResult(users: List<User>?, e: SendbirdException?) }

fun interface GetMessageChangeLogsHandler {
    fun onResult(updatedMessages: List<BaseMessage>?, deletedMessageIds: List<Long>?, hasMore: Boolean, token: String?,
                 e: SendbirdException?)
}

/** [endAt] and [remainingDuration] are -1 for a mute without end. */
fun interface MyMutedInfoHandler {
    fun onResult(isMuted: Boolean, description: String?, startAt: Long, endAt: Long, remainingDuration: Long,
                 e: SendbirdException?)
}

/** Events of a channel the connected user is in. */
abstract class BaseChannelHandler {
    /**
     * Unlike the SDK's BaseChannelHandler, this stub declares no onMentionReceived,
     * onChannelFrozen or similar callbacks, so an override of one of those fails to compile here.
     */
    abstract fun onMessageReceived(channel: BaseChannel, message: BaseMessage)
    open fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {}
    open fun onMessageDeleted(channel: BaseChannel, msgId: Long) {}
    open fun onChannelChanged(channel: BaseChannel) {}
    open fun onChannelDeleted(channelUrl: String, channelType: ChannelType) {}
    open fun onOperatorUpdated(channel: BaseChannel) {}
    open fun onUserMuted(channel: BaseChannel, restrictedUser: RestrictedUser) {}
    open fun onUserUnmuted(channel: BaseChannel, user: User) {}
    open fun onUserBanned(channel: BaseChannel, restrictedUser: RestrictedUser) {}
    open fun onUserUnbanned(channel: BaseChannel, user: User) {}
}

abstract class OpenChannelHandler : BaseChannelHandler() {
    open fun onUserEntered(channel: OpenChannel, user: User) {}
    open fun onUserExited(channel: OpenChannel, user: User) {}
    open fun onChannelParticipantCountChanged(openChannels: List<OpenChannel>) {}
}
