package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/** Whether the user may send an emoticon (a sticker of a set the stage offers). */
@Keep
data class EmoticonUseResponse(
    val usable: Boolean = false
)
