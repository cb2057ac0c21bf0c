package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep
import java.io.Serializable

/** A circle as the service names it where no room is open: its id, title and creator (the history's header). */
@Keep
data class LiveCirclesRoomDataItem(
    val id: String = "",
    val title: String? = null,
    val creator: Creator = Creator()
) : Serializable {
    /** A circle's creator, also the creator of a history item. */
    @Keep
    data class Creator(
        val id: String? = null,
        val nickname: String? = null,
        val avatarImgPath: String? = null
    ) : Serializable
}
