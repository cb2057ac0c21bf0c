/*
 * Same as the message-based download callback, but it looks up a raw Long id. next receives true
 * only when the adapter finds that id, and the activity log is written on every call.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.log.ActivityLogManager

class MessageIdDownloadCallback(
    val fragment: CircleStarBmfChatFragment,
    val messageId: Long
) : (String, (Boolean) -> Unit) -> Unit {
    override fun invoke(downloadFileUrl: String, next: (Boolean) -> Unit) {
        try {
            val data = fragment.circleStarChatAdapter.findMessage(messageId)
            // Errors from the lookup or next are swallowed, and logging still follows.
            next.invoke(data != null)
        } catch (e: Exception) {
        }

        ActivityLogManager.getInstance()
            .logTranslation(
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
