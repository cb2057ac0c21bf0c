// Stand-in for the Sendbird Chat SDK's operator query (the SDK is not served by any registry; the stand-in reaches no
// server): pages through a channel's operators in the in-memory store standin.SendbirdServer.
package com.sendbird.android.user.query

import com.sendbird.android.SendbirdChat
import com.sendbird.android.handler.UsersHandler
import com.sendbird.android.standin.SendbirdServer

class OperatorListQuery(private val channelUrl: String, val limit: Int) {
    private var offset = 0

    /** False once every operator has been returned. */
    var hasNext = true
        private set

    /** The next [limit] operators, delivered on the main looper; empty once none are left. */
    fun next(handler: UsersHandler) {
        if (!hasNext) return SendbirdChat.post { handler.onResult(emptyList(), null) }
        SendbirdChat.answer({
            SendbirdServer.operators(channelUrl).drop(offset).take(limit.coerceAtLeast(1)).also {
                offset += it.size
                hasNext = SendbirdServer.operators(channelUrl).size > offset
            }
        }) { users, e -> handler.onResult(users, e) }
    }
}
