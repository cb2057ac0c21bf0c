package com.elrivan.bstage.browser.ui.circle.data

import androidx.annotation.Keep

/** The body of an IMAGE (or video) chat message: the uploaded file. A local `path` marks a file still being sent. */
@Keep
data class FileMessageData(
    val item: Item? = null,
    val path: String? = null
) {
    @Keep
    data class Item(
        val url: String? = null,
        val type: String? = null,
        val width: Int = 0,
        val height: Int = 0
    )
}
