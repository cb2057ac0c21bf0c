package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep
import java.io.Serializable

/** A circle room, as `/svc/live-streaming/mapi/v2/circle/rooms/{id}` gives it. */
@Keep
data class CircleRoomInfoResponseData(
    val id: String,
    val circleId: String? = null,
    val title: String? = null,
    val creatorId: String = "",
    val creator: Creator = Creator(),
    val participantCount: Int = 0,
    val price: Int = 0,
    val status: Status? = null,
    val chat: Chat = Chat(),
    val roomSyncDocument: CircleBaseResponseData.RoomSyncDocument = CircleBaseResponseData.RoomSyncDocument("", ""),
    val createdAt: String? = null,
    val startedAt: String? = null,
    val finishedAt: String? = null,
    /** When the room last changed mode (ISO-8601); null when it never did. */
    val lastModeChangedAt: String? = null
) : Serializable {
    @Keep
    data class Creator(
        val id: String = "",
        val nickname: String = "",
        val profileImage: String? = null
    ) : Serializable

    /** The room's chat: its id on the service, and the channel that carries it. */
    @Keep
    data class Chat(
        val id: String = "",
        val channelId: String = "",
        val platformType: String = ""
    ) : Serializable
}
