/*
 * Reacts to Sendbird connection changes for the star chat fragment: the first connection opens its
 * channel, and the other callbacks just log, but for a successful reconnect. After reconnecting while
 * the fragment is added, it fetches missed changes and then reloads the newest page from scratch.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.sendbird.android.handler.ConnectionHandler
import com.sendbird.android.params.MessageChangeLogsParams

class StarConnectionHandler(val fragment: CircleStarChatFragment) : ConnectionHandler {
    override fun onConnected(userId: String) {
        Extension.log("sendbird>star>onConnected")
        if (fragment.isAdded && fragment.openChannel == null) fragment.openStarChannel()
    }

    override fun onReconnectStarted() {
    }

    override fun onReconnectSucceeded() {
        Extension.log("sendbird>star>CircleStarChatFragment.onReconnectSucceeded")

        if(!fragment.isAdded){
            return
        }
        // With a change log token the fragment fetches changes since that token; otherwise it
        // requests changes since the createdAt of the first item in the adapter's current list,
        // and nothing when that item or its message is missing.
        if (fragment.changeLogToken != null) {
            fragment.loadChangeLogs()
        } else {
            // without a token, fetch change logs since the first loaded message
            val firstMessage = fragment.circleStarChatAdapter.currentList.firstOrNull()
            if (firstMessage?.baseMessage != null) {
                fragment.openChannel?.getMessageChangeLogsSinceTimestamp(
                    firstMessage.baseMessage?.createdAt!!,
                    MessageChangeLogsParams(),
                    fragment::onChangeLogs
                )
            }
        }

        // reload messages
        val adapter = fragment.circleStarChatAdapter
        // Both adapter lists are emptied before the reset load from Long.MAX_VALUE; on the channel
        // path with no channel, loadMessages returns and the lists stay empty.
        adapter.tempMessages.clear()
        adapter.messageItems.clear()
        CircleStarChatFragment.loadMessages(fragment, Long.MAX_VALUE, isReset = true)
    }

    override fun onReconnectFailed() {
        Extension.log("sendbird>star>onReconnectFailed")
    }

    override fun onDisconnected(userId: String) {
        Extension.log("sendbird>star>onDisconnected")
    }

}
