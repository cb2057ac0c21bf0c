package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/** A sticker set: its tab and its stickers. `sort` and `hidden` are set by the app from the user's saved order. */
@Keep
data class StickerDetailResponse(
    val stickerId: String = "",
    val name: String = "",
    val tabImage: String = "",
    var sort: Int = 0,
    var hidden: Boolean = false,
    val items: List<StickerItem>? = null
) {
    @Keep
    data class StickerItem(
        val stickerItemId: String = "",
        val imagePath: String = "",
        val aniImagePath: String? = null
    )
}
