// Stand-in for the Sendbird Chat SDK's channels (the SDK is not served by any registry; the stand-in reaches no
// server). A channel object is a view of one channel in the in-memory store standin.SendbirdServer; each call is
// answered from the store, its result delivered on the main looper.
package com.sendbird.android.channel

import com.sendbird.android.SendbirdChat
import com.sendbird.android.handler.BaseMessagesHandler
import com.sendbird.android.handler.CompletionHandler
import com.sendbird.android.handler.GetMessageChangeLogsHandler
import com.sendbird.android.handler.MyMutedInfoHandler
import com.sendbird.android.handler.OpenChannelCallbackHandler
import com.sendbird.android.handler.UserMessageHandler
import com.sendbird.android.message.UserMessage
import com.sendbird.android.params.MessageChangeLogsParams
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.params.UserMessageCreateParams
import com.sendbird.android.standin.SendbirdServer
import com.sendbird.android.user.query.OperatorListQuery

enum class ChannelType { OPEN, GROUP, FEED }

abstract class BaseChannel(val url: String) {
    val name: String get() = SendbirdServer.getChannel(url)?.name ?: ""

    fun createOperatorListQuery(limit: Int): OperatorListQuery = OperatorListQuery(url, limit)

    /** Messages before and after [ts], as [params] asks. */
    fun getMessagesByTimestamp(ts: Long, params: MessageListParams, handler: BaseMessagesHandler?) =
        SendbirdChat.answer({ SendbirdServer.messagesByTimestamp(url, ts, params) }) { m, e -> handler?.onResult(m, e) }

    /** Messages updated or deleted after [ts]; the token it returns continues from there. */
    fun getMessageChangeLogsSinceTimestamp(ts: Long, params: MessageChangeLogsParams,
                                           handler: GetMessageChangeLogsHandler?) = changeLogs(ts, null, handler)

    fun getMessageChangeLogsSinceToken(token: String?, params: MessageChangeLogsParams,
                                       handler: GetMessageChangeLogsHandler?) = changeLogs(null, token, handler)

    private fun changeLogs(ts: Long?, token: String?, handler: GetMessageChangeLogsHandler?) =
        SendbirdChat.answer({ SendbirdServer.changeLogs(url, ts, token) }) { c, e ->
            handler?.onResult(c?.updated, c?.deletedIds, c?.hasMore ?: false, c?.token, e)
        }

    fun getMyMutedInfo(handler: MyMutedInfoHandler?) =
        SendbirdChat.answer({ SendbirdServer.mutedInfo(url) }) { m, e ->
            if (m == null) handler?.onResult(false, null, -1, -1, -1, e)
            else handler?.onResult(m.isMuted, m.description, m.startAt, m.endAt, m.remaining, null)
        }

    fun sendUserMessage(message: String, handler: UserMessageHandler?): UserMessage =
        sendUserMessage(UserMessageCreateParams(message), handler)

    /** Sends as the connected user; returns the message sent (id 0 when it was refused, then the handler says why). */
    fun sendUserMessage(params: UserMessageCreateParams, handler: UserMessageHandler?): UserMessage {
        var sent: UserMessage? = null
        SendbirdChat.answer({
            SendbirdServer.sendSelf(url, params.message, params.customType ?: "", params.data ?: "",
                params.parentMessageId).also { sent = it }
        }) { m, e -> handler?.onResult(m, e) }
        return sent ?: UserMessage(0, url, params.message, params.customType ?: "", params.data ?: "",
            null, params.parentMessageId, 0, 0)
    }

    override fun toString() = "${javaClass.simpleName}(url=$url)"
}

/** One object per channel url; its participant count is the one of the last answer or event about the channel. */
class OpenChannel internal constructor(url: String) : BaseChannel(url) {
    var participantCount = 0
        internal set

    fun enter(handler: CompletionHandler?) = SendbirdChat.answer({ SendbirdServer.enterSelf(url) }) { n, e ->
        n?.let { participantCount = it }
        handler?.onResult(e)
    }

    fun exit(handler: CompletionHandler?) = SendbirdChat.answer({ SendbirdServer.exitSelf(url) }) { n, e ->
        n?.let { participantCount = it }
        handler?.onResult(e)
    }

    companion object {
        fun getChannel(channelUrl: String, handler: OpenChannelCallbackHandler) =
            SendbirdChat.answer({ SendbirdServer.checkChannel(channelUrl) }) { n, e ->
                handler.onResult(n?.let { SendbirdChat.channel(channelUrl, it) }, e)
            }
    }
}
