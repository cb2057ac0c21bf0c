package com.elrivan.bstage.browser.network.data

import androidx.annotation.Keep

/** A room's Ask Anything summary for the host or a viewer; `questionFinishAt` is an ISO-8601 instant. */
@Keep
data class AskAnythingUserSummaryResponse(
    val questionCount: Int = 0,
    val answerCount: Int = 0,
    val questionFinishAt: String? = null
)
