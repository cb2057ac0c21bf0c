package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep
import java.io.Serializable

/**
 * One entry of a circle's history: what the creator posted (`message`, `createdAt` epoch millis) and, for a past room,
 * its recorded video: a DASH manifest (`dashPath`), played with DRM when its `preset` is DRM_POP_ABR.
 */
@Keep
data class CircleHistoryItem(
    val id: String = "",
    val circleId: String = "",
    val message: String? = null,
    val createdAt: Long = 0,
    val creator: LiveCirclesRoomDataItem.Creator? = null,
    val video: Video? = null
) : Serializable {
    @Keep
    data class Video(
        val id: String? = null,
        val dashPath: String? = null,
        val preset: String? = null
    ) : Serializable
}

/** One page of a circle's history, newest first: `model.cursor` asks for the next (older) page; `last` ends paging. */
@Keep
data class CircleHistoryListResponse(
    val model: Model? = null,
    val last: Boolean? = null
) {
    @Keep
    data class Model(
        val items: List<CircleHistoryItem> = emptyList(),
        val cursor: String? = null
    )
}

/** A history item's recorded video, checked: the DRM data whose token goes with its licence requests. */
@Keep
data class CircleRoomVodDRMData(
    val token: String? = null
)
