package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/** Where a host's prepared live can be watched before it starts (`endpoint`, `key`, `liveEventId`). */
@Keep
data class CircleRoomPreviewResponse(
    val endpoint: String? = null,
    val key: String? = null,
    val liveEventId: String? = null
)
