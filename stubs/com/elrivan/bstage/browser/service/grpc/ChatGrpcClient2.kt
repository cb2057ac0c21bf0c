// Stand-in for the client of the service's own chat, BMF (ChatGrpcClient2, ChatGrpcInterface, ChatGrpcType): the
// project does not hold that service's protocol, so this client reaches no server. It talks to the API stand-in
// (standin.ApiServer) in this process, whose chat store keeps the rooms' messages. auth opens the stream of the room
// that a chat token (from joining the room) belongs to; a MESSAGE sent on it is stored as the token's user, so the
// room's message list returns it; every message stored in the room from then on (the user's own too) reaches the
// ChatGrpcInterface on the main looper, as the client library delivers on the UI thread.
package com.elrivan.bstage.browser.service.grpc

import android.os.Handler
import android.os.Looper
import com.elrivan.bstage.browser.network.data.CircleChatMessageResponse
import com.elrivan.bstage.browser.standin.ApiServer

object ChatGrpcType {
    /** The kinds of chat message (the service's message types). */
    enum class MessageType { TEXT, EMOTICON, IMAGE, VIDEO }
}

/** What the chat tells the app. */
fun interface ChatGrpcInterface {
    /** A message of the room's chat, the user's own ones too. */
    fun onMessage(message: CircleChatMessageResponse)

    /** The stream opened (true), or closed or could not open (false). */
    fun onConnectionChanged(isConnected: Boolean) {}
}

class ChatGrpcClient2 private constructor() {

    /** The open stream; null before auth and after its release. */
    @Volatile
    var observer: Observer? = null
        private set

    /**
     * Opens the stream of chat [token] for [listener]. A stream already open is closed first, unless [restart] is false
     * and it is this token's: then it only gets the new listener.
     */
    fun auth(token: String?, listener: ChatGrpcInterface, restart: Boolean) {
        val open = observer
        if (open != null && !restart && open.token == token) {
            open.listener = listener
            return
        }
        open?.release()
        val owner = token?.let { ApiServer.chatTokenOwner(it) }
        if (token == null || owner == null) {
            post { listener.onConnectionChanged(false) }
            return
        }
        observer = Observer(token, owner.first, owner.second, listener).also { ApiServer.messageListeners.add(it.relay) }
        post { listener.onConnectionChanged(true) }
    }

    inner class Observer internal constructor(
        internal val token: String,
        private val roomId: String,
        private val user: ApiServer.User,
        @Volatile internal var listener: ChatGrpcInterface
    ) {
        internal val relay: (CircleChatMessageResponse) -> Unit = { message ->
            if (message.roomId == roomId) post { if (observer === this) listener.onMessage(message) }
        }

        /** Sends [event] with its fields: "MESSAGE" with type, message and, for a reply, parentMessageId. */
        fun send(event: String, data: Map<String, String>) {
            if (event != "MESSAGE") return
            val text = data["message"] ?: return
            ApiServer.postMessage(roomId, user.id, text, data["type"] ?: ChatGrpcType.MessageType.TEXT.name, user.nickname,
                data["parentMessageId"]?.toLongOrNull())
        }

        /** Closes the stream. */
        fun release() {
            ApiServer.messageListeners.remove(relay)
            if (observer === this) {
                observer = null
                post { listener.onConnectionChanged(false) }
            }
        }
    }

    companion object {
        private val instance = ChatGrpcClient2()

        @JvmStatic
        fun getInstance(): ChatGrpcClient2 = instance

        private fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
