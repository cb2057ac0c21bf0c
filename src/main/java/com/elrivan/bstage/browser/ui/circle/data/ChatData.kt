package com.elrivan.bstage.browser.ui.circle.data

import com.sendbird.android.message.BaseMessage

/**
 * A row of a circle chat list: a message, or a file still being sent (`isPending`, `file`), with the date label and
 * sender text that the row shows.
 */
data class ChatData(
    val isPending: Boolean,
    val item: ChatMessageViewItem?,
    val dateText: String?,
    val senderText: String?,
    val file: FileMessageData?
) {
    val baseMessage: BaseMessage?
        get() = item?.baseMessage
}
