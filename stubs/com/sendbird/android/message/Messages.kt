// Stand-in for the Sendbird Chat SDK's messages (the SDK is not served by any registry; the stand-in reaches no
// server). A message is a copy of one message in the in-memory store standin.SendbirdServer, as it was when read.
package com.sendbird.android.message

import com.sendbird.android.user.User

enum class ReplyType { NONE, ALL, ONLY_REPLY_TO_CHANNEL }

/** The user who sent a message, as the user was then. */
class Sender(userId: String, nickname: String = "", profileUrl: String = "",
             metaData: Map<String, String> = emptyMap()) : User(userId, nickname, profileUrl, metaData)

/** [parentMessageId] is 0 for a message that replies to none; times are ms since the epoch. */
abstract class BaseMessage(
    val messageId: Long,
    val channelUrl: String,
    val message: String,
    val customType: String,
    val data: String,
    val sender: Sender?,
    val parentMessageId: Long,
    val createdAt: Long,
    val updatedAt: Long,
) {
    override fun toString() =
        "${javaClass.simpleName}(messageId=$messageId, sender=${sender?.userId}, message=$message, " +
            "createdAt=$createdAt)"
}

class UserMessage(messageId: Long, channelUrl: String, message: String, customType: String, data: String,
                  sender: Sender?, parentMessageId: Long, createdAt: Long, updatedAt: Long) :
    BaseMessage(messageId, channelUrl, message, customType, data, sender, parentMessageId, createdAt, updatedAt)
