package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/** Keeping a room's stage among the user's stages: the room and its stage. */
@Keep
data class CircleBookmarkRequest(
    val roomId: String,
    val stageId: String? = null
)

/** Whether the stage was added now (false: it already was), and the text to show the user. */
@Keep
data class CircleBookmarkResponse(
    val added: Boolean = false,
    val message: String? = null
)
