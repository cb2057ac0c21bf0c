package com.elrivan.bstage.browser.ui.circle.data

import com.sendbird.android.message.BaseMessage

/** A chat message as the circle's lists show it: the channel's message, with its id and time for ordering. */
class ChatMessageViewItem(val baseMessage: BaseMessage?) {
    val messageId: Long = baseMessage?.messageId ?: 0L
    val createdAt: Long = baseMessage?.createdAt ?: 0L
}
