package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/** A circle room's state, as the entrance response gives it (`status`). */
@Keep
enum class Status {
    READY, OPEN, LIVE, PAUSED, FINISHED, CLOSED
}
