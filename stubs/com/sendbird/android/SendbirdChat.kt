// Stand-in for the Sendbird Chat SDK (not served by any registry): it reaches no server. The client's state (init,
// handlers) lives here; the connection and all data live in the in-memory store standin.SendbirdServer. Results and
// events are delivered on the main looper, as the SDK delivers them on the UI thread.
package com.sendbird.android

import android.os.Handler
import android.os.Looper
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.BaseChannelHandler
import com.sendbird.android.handler.ConnectHandler
import com.sendbird.android.handler.ConnectionHandler
import com.sendbird.android.handler.DisconnectHandler
import com.sendbird.android.handler.InitResultHandler
import com.sendbird.android.params.InitParams
import com.sendbird.android.standin.SendbirdServer
import com.sendbird.android.user.User

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, NONE }

object SendbirdChat {
    private var appId: String? = null
    private var autoBackgroundDetection = true
    private val connectionHandlers = LinkedHashMap<String, ConnectionHandler>()
    private val channelHandlers = LinkedHashMap<String, BaseChannelHandler>()
    private val channels = HashMap<String, OpenChannel>()

    @Synchronized
    fun isInitialized(): Boolean = appId != null

    fun init(params: InitParams, handler: InitResultHandler?) {
        val ok = params.appId.isNotBlank()
        if (ok && synchronized(this) { (appId != params.appId).also { appId = params.appId } }) {
            SendbirdServer.disconnect() // another app: the old connection does not carry over
        }
        post {
            if (ok) handler?.onInitSucceed()
            else handler?.onInitFailed(
                SendbirdException("App ID is empty", SendbirdException.ERR_INVALID_INITIALIZATION))
        }
    }

    /** Connects [userId]; the store checks [authToken] against the one registered for the user. */
    fun connect(userId: String, authToken: String?, handler: ConnectHandler?) {
        val user = try {
            open(userId, authToken)
        } catch (e: SendbirdException) {
            post { handler?.onConnected(null, e) }
            return
        }
        post { handler?.onConnected(user, null) }
    }

    fun disconnect(handler: DisconnectHandler?) {
        val userId = SendbirdServer.disconnect()
        if (userId != null) deliverConnection { it.onDisconnected(userId) }
        post { handler?.onDisconnected() }
    }

    val currentUser: User? get() = SendbirdServer.currentUser()

    fun setAutoBackgroundDetection(autoDetect: Boolean) = synchronized(this) { autoBackgroundDetection = autoDetect }

    fun addConnectionHandler(identifier: String, handler: ConnectionHandler) =
        synchronized(this) { connectionHandlers[identifier] = handler }

    fun removeConnectionHandler(identifier: String): ConnectionHandler? =
        synchronized(this) { connectionHandlers.remove(identifier) }

    fun addChannelHandler(identifier: String, handler: BaseChannelHandler) =
        synchronized(this) { channelHandlers[identifier] = handler }

    fun removeChannelHandler(identifier: String): BaseChannelHandler? =
        synchronized(this) { channelHandlers.remove(identifier) }

    // ---- for the stand-ins

    /** Opens the connection in the store and tells the connection handlers (also used by SendbirdLive.authenticate). */
    internal fun open(userId: String, authToken: String?): User {
        if (!isInitialized())
            throw SendbirdException("SendbirdChat is not initialized", SendbirdException.ERR_NOT_INITIALIZED)
        val user = SendbirdServer.connect(userId, authToken)
        deliverConnection { it.onConnected(user.userId) }
        return user
    }

    internal fun initLocally(id: String) = synchronized(this) { if (appId == null) appId = id }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Runs [compute] now and hands its result, or its SendbirdException, to [deliver] on the main looper. */
    internal fun <T> answer(compute: () -> T, deliver: (T?, SendbirdException?) -> Unit) {
        val result = try {
            Result.success(compute())
        } catch (e: SendbirdException) {
            Result.failure(e)
        }
        post { deliver(result.getOrNull(), result.exceptionOrNull() as SendbirdException?) }
    }

    /** Calls every connection handler registered when the event is delivered. */
    internal fun deliverConnection(event: (ConnectionHandler) -> Unit) =
        post { synchronized(this) { connectionHandlers.values.toList() }.forEach(event) }

    /** Calls every channel handler with the channel object of [url], showing the participant [count] of the event. */
    internal fun deliverChannel(url: String, count: Int, event: (BaseChannelHandler, OpenChannel) -> Unit) = post {
        val channel = channel(url, count)
        synchronized(this) { channelHandlers.values.toList() }.forEach { event(it, channel) }
    }

    /** The one channel object of [url] (the SDK keeps one per channel), updated to [count] participants. */
    internal fun channel(url: String, count: Int): OpenChannel =
        synchronized(this) { channels.getOrPut(url) { OpenChannel(url) } }.also { it.participantCount = count }

    internal fun forgetChannel(url: String) = synchronized(this) { channels.remove(url) }

    internal fun resetClient() = synchronized(this) {
        appId = null; autoBackgroundDetection = true
        connectionHandlers.clear(); channelHandlers.clear(); channels.clear()
    }
}
