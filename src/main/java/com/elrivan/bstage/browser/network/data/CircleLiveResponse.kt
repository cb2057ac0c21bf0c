package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/**
 * What a host sends to create a room's live, to update it or to change the room's mode (`mode` LIVE or CHAT).
 * Absent fields keep the room's current values.
 */
@Keep
data class CircleLiveRequest(
    val mode: String,
    val chatToken: String? = null,
    val theme: String? = null,
    val showParticipantCount: Boolean? = null,
    val inviteCode: String? = null,
    val roomOwner: String? = null,
    val host: Boolean? = null,
    val playUrl: String? = null,
    val socketUrl: String? = null,
    val types: List<String>? = null,
    val orientation: String? = null
)

/**
 * A room's mode and live state after a host's request: the room, its mode and status, when its mode last changed
 * (ISO-8601), and where its live is sent (`endpoint`, `key`, `liveEventId`) once it has one.
 */
@Keep
data class CircleLiveResponse(
    val roomId: String = "",
    val mode: String = "",
    val status: Status? = null,
    val lastModeChangedAt: String? = null,
    val endpoint: String? = null,
    val key: String? = null,
    val liveEventId: String? = null
) {
    val preview: CircleRoomPreviewResponse
        get() = CircleRoomPreviewResponse(endpoint, key, liveEventId)
}

/** A room's participant count and price now, with its mode and status. */
@Keep
data class CircleParticipantCountResponse(
    val participantCount: Int = 0,
    val price: Int = 0,
    val mode: String? = null,
    val status: Status? = null,
    val lastModeChangedAt: String? = null
)

/** Leaving a room: the chat token the join gave, and whether the host leaves. */
@Keep
data class CircleLeaveRequest(
    val token: String? = null,
    val host: Boolean = false
)
