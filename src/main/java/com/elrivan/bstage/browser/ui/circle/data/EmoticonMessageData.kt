package com.elrivan.bstage.browser.ui.circle.data

import androidx.annotation.Keep

/** The body of an EMOTICON chat message: the text sent with it, and the emoticon's images. */
@Keep
data class EmoticonMessageData(
    val text: String? = null,
    val item: Item = Item()
) {
    /** The text, as the reply preview reads it. */
    val message: String?
        get() = text

    @Keep
    data class Item(
        val img: String? = null,
        val webp: String? = null
    )
}
