// Stand-in for the Sendbird Live SDK (not served by any registry): it reaches no server and carries no video. It sits
// on the Chat stand-in: init also initializes SendbirdChat, and authenticate opens the chat connection in the
// in-memory store standin.SendbirdServer, which checks the user's token. Results arrive on the main looper.
package com.sendbird.live

import android.content.Context
import com.sendbird.android.SendbirdChat
import com.sendbird.android.user.User
import com.sendbird.live.handler.AuthenticateHandler
import com.sendbird.live.handler.InitResultHandler
import com.sendbird.webrtc.SendbirdException
import com.sendbird.webrtc.internal.util.LogLevel
import com.sendbird.android.exception.SendbirdException as ChatException

class InitParams(val appId: String, val context: Context) {
    private var level = LogLevel.WARN
    private var foreground = false
    val logLevel: LogLevel get() = level
    val isForeground: Boolean get() = foreground

    fun setLogLevel(logLevel: LogLevel) { level = logLevel }
    fun setForeground(isForeground: Boolean) { foreground = isForeground }
}

class AuthenticateParams(val userId: String, val accessToken: String?)

object SendbirdLive {
    private var appId: String? = null

    val currentUser: User? get() = if (appId == null) null else SendbirdChat.currentUser

    fun init(params: InitParams, handler: InitResultHandler) {
        val ok = params.appId.isNotBlank()
        if (ok) {
            synchronized(this) { appId = params.appId }
            SendbirdChat.initLocally(params.appId)
        }
        SendbirdChat.post {
            if (ok) handler.onInitSucceed()
            else handler.onInitFailed(SendbirdException("App ID is empty", ChatException.ERR_INVALID_INITIALIZATION))
        }
    }

    fun authenticate(params: AuthenticateParams, handler: AuthenticateHandler) {
        val user = try {
            if (synchronized(this) { appId } == null)
                throw ChatException("SendbirdLive is not initialized", ChatException.ERR_NOT_INITIALIZED)
            SendbirdChat.open(params.userId, params.accessToken)
        } catch (e: ChatException) {
            return SendbirdChat.post { handler.onResult(null, SendbirdException(e.message, e.code)) }
        }
        SendbirdChat.post { handler.onResult(user, null) }
    }

    internal fun resetClient() = synchronized(this) { appId = null }
}
