package com.elrivan.bstage.browser.ui.circle

/**
 * Sends text to the room's chat for CircleActivity.sendMessage (when the screen holds one): through the service,
 * as CircleActivity.sendTextMessage does, [data] naming the message's kind ("TEXT" when null). onFailure runs when
 * no room is joined; otherwise onSuccess once the message is on its way.
 */
class ChatController(private val activity: CircleActivity) {

    fun sendMessage(message: String, data: String?, onSuccess: () -> Unit, onFailure: () -> Unit) {
        if (!CircleManager.isActiveRoom()) return onFailure()
        activity.sendTextMessage(message, data ?: "TEXT")
        onSuccess()
    }
}
