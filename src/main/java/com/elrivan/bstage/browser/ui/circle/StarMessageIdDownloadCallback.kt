/*
 * Works like ItemDownloadCallback but looks the message up by a stored id: next receives true when
 * the adapter still finds it, and the translation log runs even if that step throws.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.log.ActivityLogManager

class StarMessageIdDownloadCallback(
    private val fragment: CircleStarChatFragment,
    private val messageId: Long
) : (String, (Boolean) -> Unit) -> Unit {
    override fun invoke(
        downloadFileUrl: String,
        next: (Boolean) -> Unit
    ) {
        try {
            next(fragment.circleStarChatAdapter.findMessage(messageId) != null)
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
