// Stand-in for the Sendbird Chat SDK's parameter classes (the SDK is not served by any registry; the stand-in reaches
// no server). The in-memory store standin.SendbirdServer reads them.
package com.sendbird.android.params

import android.content.Context
import com.sendbird.android.LogLevel
import com.sendbird.android.message.ReplyType
import com.sendbird.android.params.common.MessagePayloadFilter

class InitParams(val appId: String, val context: Context, val useCaching: Boolean) {
    private var level = LogLevel.WARN
    private var foreground = false
    val logLevel: LogLevel get() = level
    val isForeground: Boolean get() = foreground

    fun setLogLevel(logLevel: LogLevel) { level = logLevel }
    fun setForeground(isForeground: Boolean) { foreground = isForeground }
}

/**
 * Which messages a load returns: up to [previousResultSize] before the timestamp and [nextResultSize] after it (one at
 * the timestamp counts as before when [isInclusive]), oldest first unless [isReverse]; only from [senderUserIds] when
 * it names any; replies only with [replyType] ALL.
 */
class MessageListParams {
    var previousResultSize = 20
    var nextResultSize = 0
    var isInclusive = false
    var isReverse = false
    var senderUserIds: List<String?>? = null
    var replyType = ReplyType.NONE
    var messagePayloadFilter = MessagePayloadFilter()
}

/** The change log has no filters here: every update and delete in the channel counts. */
class MessageChangeLogsParams

class UserMessageCreateParams(var message: String) {
    var customType: String? = null
    var data: String? = null
    var parentMessageId: Long = 0
}
