/*
 * Resyncs a CircleChatFragment after the chat SDK's connection events. Connect, disconnect,
 * reconnect-start and reconnect-fail only log. A successful reconnect re-queries the user's mute
 * state. It then either runs the fragment's pending refresh or asks for change logs since the
 * newest shown message. Last, it clears the adapter's caches and reloads the newest page.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.sendbird.android.handler.ConnectionHandler
import com.sendbird.android.params.MessageChangeLogsParams

class CircleChatConnectionHandler(private val fragment: CircleChatFragment) : ConnectionHandler {

    override fun onConnected(userId: String) {
        Extension.log("sendbird>>onConnected")
    }

    override fun onDisconnected(userId: String) {
        Extension.log("sendbird>>onDisconnected")
    }

    override fun onReconnectFailed() {
        Extension.log("sendbird>>onReconnectFailed")
    }

    override fun onReconnectStarted() {
        Extension.log("sendbird>>onReconnectStarted")
    }

    override fun onReconnectSucceeded() {
        Extension.log("sendbird>>CircleChatFragment.onReconnectSucceeded")
        // Stop when the fragment is detached, because every step below touches its adapter or
        // views.
        if (!fragment.isAdded) {
            return
        }
        fragment.currentOpenChannel?.getMyMutedInfo(MyMutedInfoCallback(fragment))
        if (fragment.pendingRefresh != null) {
            fragment.refresh()
        } else {
            // The first item of currentList is treated as the newest message. Its createdAt
            // timestamp is the point that change logs are requested from.
            val firstChat = fragment.circleChatAdapter.currentList.firstOrNull()
            if (firstChat != null) {
                val firstCreatedAt = firstChat.baseMessage?.createdAt!!
                fragment.currentOpenChannel?.getMessageChangeLogsSinceTimestamp(
                    firstCreatedAt,
                    MessageChangeLogsParams(),
                    fragment::onMessageChangeLogs
                )
            }
        }

        // This runs after either branch, so the message list is always rebuilt by loadMessages
        // starting from Long.MAX_VALUE.
        fragment.circleChatAdapter.messageCache.clear()
        fragment.circleChatAdapter.messages.clear()
        fragment.loadMessages(Long.MAX_VALUE, true)
    }
}
