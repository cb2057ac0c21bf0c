/*
 * Function object called with a download URL and a continuation. It reports to next whether the
 * item's message is still in the adapter, then logs a translation event for the current circle.
 * Exceptions from the lookup or from next are swallowed, so the log call always runs.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.log.ActivityLogManager
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem

class ItemDownloadCallback(
    private val fragment: CircleStarChatFragment,
    private val item: ChatMessageViewItem
) : (String, (Boolean) -> Unit) -> Unit {
    override fun invoke(
        downloadFileUrl: String,
        next: (Boolean) -> Unit
    ) {
        try {
            next(fragment.circleStarChatAdapter.findMessage(item.messageId) != null)
        } catch (_: Exception) {
        }

        ActivityLogManager.getInstance().logTranslation(
            CircleManager.requireRoomInfo(),
            CircleActivity.currentStageInfo,
            Extension.formatUrl(
                6,
                CircleActivity.currentBookmark.url ?: "",
                false
            )
        )
    }
}
