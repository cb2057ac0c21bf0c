package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/** The sticker sets of a stage for a language, and whether the sticker store is offered. */
@Keep
data class StickerListResponse(
    val items: List<StickerDetailResponse>? = null,
    val showStore: Boolean = false
)
