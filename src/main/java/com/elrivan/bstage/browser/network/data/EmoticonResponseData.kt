package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep
import java.io.Serializable

/** Emoticons that can be sent in a circle chat. */
@Keep
data class EmoticonResponseData(
    val items: List<Item>? = null
) : Serializable {
    /** One emoticon: its id, the sticker set (tab) it belongs to, its images and its tab's index. */
    @Keep
    data class Item(
        val id: String? = null,
        val tabId: String? = null,
        val img: String? = null,
        val webp: String? = null,
        val tabIndex: Int = 0
    ) : Serializable
}
