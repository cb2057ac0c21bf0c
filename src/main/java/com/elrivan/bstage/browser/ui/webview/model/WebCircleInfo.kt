package com.elrivan.bstage.browser.ui.webview.model

import androidx.annotation.Keep

/** A circle or circle room that the page asks to open (`circle`, `circleCreate`); no id opens the list. */
@Keep
data class WebCircleInfo(
    val id: String? = null
)
