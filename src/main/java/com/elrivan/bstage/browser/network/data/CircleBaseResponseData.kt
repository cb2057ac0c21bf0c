/*
 * Models a circle room response as nested data classes with no logic of their own. The top-level
 * record holds chat credentials, an optional list of lives, a sync document reference, entrance
 * authority and status. Its vars, such as lives and theme and several Live fields, are the only
 * properties that can be reassigned after construction.
 */
package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming these classes, so their property names stay
 * as written.
 */
@Keep
data class CircleBaseResponseData(
    val chat: Chat,
    val id: String,
    var lives: ArrayList<Live>? = null,
    val mode: String,
    var theme: String? = null,
    val showParticipantCount: Boolean? = false,
    val roomSyncDocument: RoomSyncDocument,
    val authority: RoomEntranceAuthority,
    val status: Status,
    val availableLiveRoomPlatformType: String? = null
){
    @Keep
    data class RoomSyncDocument(
        val col: String,
        val id: String
    )
    @Keep
    data class Live(
        val appId: String,
        val host: Boolean,
        var liveEventId: String,
        val platformType: String,
        var token: String,
        val userId: String,
        val transmissionUrl: String? = null,
        var playbackUrl: String? = null,
        var screenOrientationType: String? = null,
        var mute: List<String>? = null
    )

    /**
     * Live.screenOrientationType is a String, and nothing here converts it to or from this enum.
     */
    @Keep
    enum class OrientationType {
        LANDSCAPE, PORTRAIT
    }

    @Keep
    data class RoomEntranceAuthority(
        val digitalKey: String,
        val name: String,
        val optionName: String,
        val type: String,
        val image: String
    )

    @Keep
    data class Chat(
        val appId: String,
        val userId: String,
        val token: String,
        val channelId: String,
        val host: Boolean,
        val platformType: String
    )
}
