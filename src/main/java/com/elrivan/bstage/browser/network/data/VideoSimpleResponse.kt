package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep
import java.io.Serializable

/** A video or audio attached to a message. */
@Keep
data class VideoSimpleResponse(
    val id: String? = null,
    val path: String? = null,
    val thumbnailPath: String? = null,
    val duration: Long? = 0
) : Serializable
