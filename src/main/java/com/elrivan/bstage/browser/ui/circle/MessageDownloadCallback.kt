/*
 * A download callback for one message. When invoked, it tells next whether the adapter still holds
 * that message's id. It then always writes an activity log for the current circle and bookmark.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.log.ActivityLogManager
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem

class MessageDownloadCallback
(
    val fragment: CircleStarBmfChatFragment,
    val message: ChatMessageViewItem
) : (String, (Boolean) -> Unit) -> Unit {
    override fun invoke(downloadFileUrl: String, next: (Boolean) -> Unit) {
        try {
            val data = fragment.circleStarChatAdapter.findMessage(message.messageId)
            // If the lookup or next throws, the error is swallowed and the log below is still
            // written.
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
