/*
 * Applies live Sendbird open channel events to the star chat fragment. Every message event first
 * ignores channels whose URL differs from the fragment's openChannel. New and updated messages
 * must pass a sender filter before they reach the adapter, deletions go to the adapter by id, and
 * operator changes rebuild the star sender list.
 */
package com.elrivan.bstage.browser.ui.circle

import android.view.View
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.handler.OpenChannelHandler
import com.sendbird.android.message.BaseMessage

class StarOpenChannelHandler(val fragment: CircleStarChatFragment) : OpenChannelHandler() {
    override fun onChannelChanged(channel: BaseChannel) {
        Extension.log("sendbird>star>onChannelChanged $channel")
    }

    override fun onChannelDeleted(channelUrl: String, channelType: ChannelType) {
        Extension.log("sendbird>star>onChannelDeleted")
        // Shows the message, then finishes the hosting activity.
        Extension.showMessage(fragment.requireActivity(), fragment.binding.root, "This channel has been deleted.")
        fragment.requireActivity().finish()
    }

    override fun onChannelParticipantCountChanged(openChannels: List<OpenChannel>) {
        super.onChannelParticipantCountChanged(openChannels)
        // Only sums and logs participant counts; for example, counts of 3 and 4 log a total of 7.
        // Any exception is swallowed.
        try {
            Extension.log("CircleStarChatFragment.onChannelParticipantCountChanged ${openChannels.size} ==============================")
            var total = 0
            for (channel in openChannels) {
                total += channel.participantCount
                Extension.log("CircleStarChatFragment.onChannelParticipantCountChanged ${channel.participantCount}")
            }
            Extension.log("CircleStarChatFragment.onChannelParticipantCountChanged total => $total")
        } catch (e: Exception) {
        }
    }

    override fun onMessageDeleted(channel: BaseChannel, msgId: Long) {
        Extension.log("onMessageDeleted $channel")
        Extension.log("onMessageDeleted $msgId")

        if (channel.url != fragment.openChannel?.url) return

        try {
            // Removes the message by id and shows the skeleton once one or no items remain;
            // exceptions from the adapter or the binding are swallowed.
            fragment.circleStarChatAdapter.deleteMessage(msgId)

            if (fragment.circleStarChatAdapter.itemCount <= 1) {
                fragment.binding.weSkeleton.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }
    }

    override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
        Extension.log("star onMessageReceived $channel")
        Extension.log("star onMessageReceived $message")
        Extension.log("star starUserIds ${fragment.starUserIds}")
        Extension.log("star message.sender?.userId ${message.sender?.userId}")

        if (channel.url != fragment.openChannel?.url) return

        // Accepts a message whose sender id is in starUserIds or whose sender metadata type is
        // STAR; a sender missing from the list but typed STAR still passes, while a null sender is
        // rejected unless the list holds null.
        if (!fragment.starUserIds.contains(message.sender?.userId) && message.sender?.metaData?.get("type") != "STAR") {
            return
        }

        // The fragment's deleteMessage appends the item and hides the skeleton.
        fragment.deleteMessage(ChatMessageViewItem(message))
    }

    override fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {
        Extension.log("onMessageUpdated $channel")
        Extension.log("onMessageUpdated $message")

        if (channel.url != fragment.openChannel?.url) return

        // Uses the same sender filter as new messages; an accepted message goes to the adapter's
        // updateMessages as a one-item list.
        if (!fragment.starUserIds.contains(message.sender?.userId) && message.sender?.metaData?.get("type") != "STAR") {
            return
        }

        fragment.circleStarChatAdapter.updateMessages(listOf(ChatMessageViewItem(message)))
    }

    override fun onOperatorUpdated(channel: BaseChannel) {
        super.onOperatorUpdated(channel)
        Extension.log("onOperatorUpdated")

        // Clears the star ids before loading operators again in pages of up to 100; until they are
        // refilled, new messages pass only through the STAR metadata check.
        val operatorQuery = channel.createOperatorListQuery(100)
        fragment.starUserIds.clear()
        fragment.loadOperators(operatorQuery, null)
    }
}
