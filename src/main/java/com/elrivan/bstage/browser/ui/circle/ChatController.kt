package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.google.gson.Gson

/**
 * Sends the room screen's input to its chat list: the text and, as JSON in [sendMessage]'s data, the emoticon picked
 * with it. [onSuccess] runs once the message is handed to the chat, [onFailure] when the chat has no view to send from.
 */
class ChatController(private val chat: CircleBaseChatFragment) {
    fun sendMessage(message: String, data: String?, onSuccess: () -> Unit, onFailure: () -> Unit) {
        if (!chat.isAdded) {
            onFailure()
            return
        }
        chat.send(message, null, data?.let { Gson().fromJson(it, EmoticonResponseData.Item::class.java) })
        onSuccess()
    }
}
