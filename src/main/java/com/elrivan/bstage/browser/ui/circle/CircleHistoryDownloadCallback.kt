/*
 * Runs as a function object on a history item: it asks the fragment's view model for that item's
 * detail and reports the success flag to the next continuation. It also sends a circle activity
 * log tagged with the fragment's live circle item.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.data.CircleHistoryItem
import com.elrivan.bstage.browser.network.log.ActivityLogManager

class CircleHistoryDownloadCallback(
    private val fragment: CircleHistoryFragment,
    private val item: CircleHistoryItem
) : (String, (Boolean) -> Unit) -> Unit {
    override fun invoke(downloadFileUrl: String, next: (Boolean) -> Unit) {
        fragment.viewModel.getReturnCircleHistoryDetail(
            CircleActivity.currentBookmark,
            item.circleId,
            item.id,
            { success ->
                if (success) {
                    // next receives exactly the success value from the view model callback.
                    next.invoke(true)
                } else {
                    next.invoke(false)
                }
            }
        )

        ActivityLogManager.getInstance().sendCircleLog(
            Extension.formatUrl(
                6,
                CircleActivity.currentBookmark.url ?: "",
                false
            ),
            CircleActivity.currentStageInfo,
            fragment.liveCircleItem,
            null
        )
    }
}
