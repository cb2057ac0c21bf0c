package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/**
 * A chat message of a circle room, as the room's message list gives it. `type` is the message's kind (TEXT,
 * EMOTICON, IMAGE, VIDEO …); EMOTICON and file messages carry their JSON body (EmoticonMessageData,
 * FileMessageData) in `message`. `createdAt` is epoch millis; ids grow with time.
 */
@Keep
data class CircleChatMessageResponse(
    val id: Long = 0,
    val roomId: String = "",
    val chatId: String = "",
    val type: String = "TEXT",
    val message: String = "",
    val sender: Sender = Sender(),
    val parentId: Long? = null,
    val createdAt: Long = 0
) {
    @Keep
    data class Sender(
        val userId: String = "",
        val nickname: String = "",
        val profileImage: String? = null,
        /** "STAR" for the room's creator and star users. */
        val type: String? = null
    )
}

/** One page of a room's messages, newest first; `hasMore` tells whether older ones remain. */
@Keep
data class CircleChatMessageListResponse(
    val items: List<CircleChatMessageResponse> = emptyList(),
    val hasMore: Boolean = false
)

/** A message to send to a room: its text (or JSON body), its kind, the chat it goes to and the message it answers. */
@Keep
data class CircleChatMessageRequest(
    val message: String,
    val type: String,
    val chatId: String? = null,
    val parentId: Long? = null,
    val retry: Boolean = false
)
