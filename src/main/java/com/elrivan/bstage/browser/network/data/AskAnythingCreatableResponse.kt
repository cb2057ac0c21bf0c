package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/** Whether Ask Anything can be opened in a room. */
@Keep
data class AskAnythingCreatableResponse(
    val creatable: Boolean? = null
)
