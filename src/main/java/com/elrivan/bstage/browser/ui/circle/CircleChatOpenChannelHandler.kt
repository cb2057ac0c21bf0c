/*
 * Turns open-channel events from the chat SDK into updates for a CircleChatFragment. Deleted,
 * updated and received messages for the fragment's current channel become adapter changes, and
 * each one ends with the fragment's onMessageListCommitted. Events from other channels are
 * ignored. Mute and unmute events for the current user set the fragment's muted state and show a
 * dialog, and a ban leaves the channel through CircleActivity. Channel deletion closes the
 * activity, and entry or exit refreshes the participant count in the bar. Most UI work sits in try
 * blocks that swallow exceptions, such as requireActivity failing once the fragment is detached.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.recyclerview.widget.LinearLayoutManager
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.dialog.CircleDialog
import com.sendbird.android.SendbirdChat
import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.handler.OpenChannelHandler
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.user.RestrictedUser
import com.sendbird.android.user.User

class CircleChatOpenChannelHandler(private val fragment: CircleChatFragment) :
    OpenChannelHandler() {

    override fun onChannelChanged(channel: BaseChannel) {
        Extension.log("sendbird>>onChannelChanged $channel")
    }

    /**
     * A snackbar is shown, then the host activity is finished. If requireActivity throws because
     * the fragment is detached, the exception is swallowed and nothing happens.
     */
    override fun onChannelDeleted(channelUrl: String, channelType: ChannelType) {
        Extension.log("sendbird>>onChannelDeleted $channelUrl")
        try {
            Extension.showMessage(
                fragment.requireActivity(),
                fragment.binding.root,
                "This channel has been deleted."
            )
            fragment.requireActivity().finish()
        } catch (ignored: Exception) {
        }
    }

    /**
     * The sum is only logged and never stored. For example, channels with 3 and 4 participants log
     * a total of 7.
     */
    override fun onChannelParticipantCountChanged(openChannels: List<OpenChannel>) {
        super.onChannelParticipantCountChanged(openChannels)
        try {
            Extension.log(
                "CircleChatFragment.onChannelParticipantCountChanged ${openChannels.size} =============================="
            )
            var totalParticipants = 0
            openChannels.forEach { channel ->
                totalParticipants += channel.participantCount
                Extension.log(
                    "CircleChatFragment.onChannelParticipantCountChanged ${channel.participantCount}"
                )
            }
            Extension.log(
                "CircleChatFragment.onChannelParticipantCountChanged total => $totalParticipants"
            )
        } catch (ignored: Exception) {
        }
    }

    override fun onMessageDeleted(channel: BaseChannel, msgId: Long) {
        Extension.log("onMessageDeleted $channel")
        Extension.log("onMessageDeleted $msgId")
        if (!fragment.isAdded) {
            return
        }

        // Events are matched by channel URL. If no channel is open, the right side is null and the
        // event is skipped.
        if (channel.url == fragment.currentOpenChannel?.url) {
            fragment.circleChatAdapter.removeMessages(listOf(msgId), fragment::onMessageListCommitted)
        }
    }

    /**
     * There are two paths. A trim path runs when the list is long and the user is far from its
     * start. Otherwise the default append at the end of the method runs.
     */
    override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
        Extension.log("onMessageReceived $channel")
        Extension.log("onMessageReceived $message")
        if (!fragment.isAdded) {
            return
        }

        if (channel.url == fragment.currentOpenChannel?.url) {
            Extension.log("onMessageReceived channel.url == currentOpenChannel?.url")

            if (!fragment.isAdded) return

            try {
                // The position is read only when the layout manager is a LinearLayoutManager. Otherwise
                // lastVisibleItem stays null and the trim path is skipped.
                val layoutManager = fragment.binding.chatRecyclerView.layoutManager
                val lastVisibleItem: Int? = if (layoutManager != null && layoutManager is LinearLayoutManager) {
                    layoutManager.findLastCompletelyVisibleItemPosition()
                } else {
                    null
                }
                lastVisibleItem?.let {
                    val listSize = fragment.circleChatAdapter.itemCount
                    Extension.log("checkmax>> $it / $listSize")
                    // Both limits must be exceeded. For example, position 350 with 1200 items
                    // trims, while position 350 with 900 items falls through to the default
                    // append.
                    if (it > 300 && listSize > 1000) {

                        val messageCount = fragment.circleChatAdapter.messages.size
                        Extension.log("checkmax>> $messageCount == $listSize")
                        // When the adapter's messages and the displayed itemCount differ by more
                        // than 5, submitList(null) empties the displayed list before the merge.
                        // For example, 1210 messages against 1200 shown is a gap of 10, so the
                        // list is cleared.
                        if (Math.abs(messageCount - listSize) > 5) {
                            Extension.log("checkmax>> mergeListReplace")
                            fragment.circleChatAdapter.submitList(null) {}
                        }

                        Extension.log("checkmax>> remove 200")
                        // The cache is trimmed before the new message is appended, so the appended
                        // message stays in place.
                        fragment.circleChatAdapter.trimCache()

                        val chatMsg = ChatMessageViewItem(message)
                        // In this path mergeMessages runs even when the message fails validation.
                        // In the default path, the merge follows only a valid add.
                        if (Extension.isValidMessage(chatMsg)) {
                            fragment.circleChatAdapter.messages.add(CircleChatAdapter.toChatData(chatMsg))
                        }
                        fragment.circleChatAdapter.mergeMessages(fragment::onMessageListCommitted)
                        // Returning here keeps the default append below from adding the same
                        // message a second time.
                        return
                    }
                }

            } catch (e: Exception) {
                Extension.log("checkmax>> $e")
            }

            Extension.log("checkmax>> defaultAdd")
            // The default append repeats the more-than-5 check before adding.
            val listSize = fragment.circleChatAdapter.itemCount
            val messageCount = fragment.circleChatAdapter.messages.size
            if (Math.abs(messageCount - listSize) > 5) {
                Extension.log("checkmax>> mergeListReplace")
                fragment.circleChatAdapter.submitList(null) {}
            }
            val chatMsg = ChatMessageViewItem(message)
            if (Extension.isValidMessage(chatMsg)) {
                fragment.circleChatAdapter.messages.add(CircleChatAdapter.toChatData(chatMsg))
                fragment.circleChatAdapter.mergeMessages(fragment::onMessageListCommitted)
            }
        }
    }

    override fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {
        Extension.log("onMessageUpdated $channel")
        Extension.log("onMessageUpdated $message")
        if (!fragment.isAdded) {
            return
        }

        if (channel.url == fragment.currentOpenChannel?.url) {
            // The message is wrapped in the same item type used for appends, so updateMessages can
            // match it against the displayed entries.
            fragment.circleChatAdapter.updateMessages(
                listOf(ChatMessageViewItem(message)),
                fragment::onMessageListCommitted
            )
        }
    }

    override fun onUserBanned(channel: BaseChannel, restrictedUser: RestrictedUser) {
        super.onUserBanned(channel, restrictedUser)
        Extension.log("onUserBanned $channel")
        Extension.log("onUserBanned $restrictedUser")
        // Only a ban of the signed-in user acts. This handler has no isAdded guard, so a detached
        // fragment makes requireActivity throw, and the catch absorbs it.
        if (restrictedUser.userId == SendbirdChat.currentUser?.userId) {
            try {
                if (fragment.requireActivity() is CircleActivity) {
                    (fragment.requireActivity() as CircleActivity).finishChannel()
                }
            } catch (ignored: Exception) {
            }
        }
    }

    override fun onUserEntered(channel: OpenChannel, user: User) {
        super.onUserEntered(channel, user)
        Extension.log("onUserEntered $channel")
        Extension.log("onUserEntered " + user.userId)
        if (!fragment.isAdded) {
            return
        }

        try {
            // The bar takes the channel's participantCount from the event, not a value tracked
            // locally.
            if (fragment.requireActivity() is CircleActivity) {
                (fragment.requireActivity() as CircleActivity).setBarUserCount(channel.participantCount)
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onUserExited(channel: OpenChannel, user: User) {
        super.onUserExited(channel, user)
        Extension.log("onUserExited $channel")
        Extension.log("onUserExited " + user.userId)
        // This mirrors onUserEntered without the isAdded guard and relies on the catch when the
        // fragment is detached.
        try {
            if (fragment.requireActivity() is CircleActivity) {
                (fragment.requireActivity() as CircleActivity).setBarUserCount(channel.participantCount)
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onUserMuted(channel: BaseChannel, restrictedUser: RestrictedUser) {
        super.onUserMuted(channel, restrictedUser)
        Extension.log("onUserMuted $channel")
        Extension.log("onUserMuted ${restrictedUser.userId}")
        if (restrictedUser.userId == SendbirdChat.currentUser?.userId) {
            try {
                // The muted state is set before the dialog, so it still applies if showing the
                // dialog throws.
                fragment.setMuted(true)

                // alert user about the mute
                CircleDialog()
                    .newInstance(
                        fragment.getString(R.string.muted_title), fragment.getString(R.string.muted_message),
                        true, {}
                    ).also { dialog ->
                        dialog.keepOpen = true
                        dialog.show(fragment.childFragmentManager, "dialog_circle")
                    }
            } catch (ignored: Exception) {
            }
        }
    }

    override fun onUserUnbanned(channel: BaseChannel, user: User) {
        super.onUserUnbanned(channel, user)
        Extension.log("onUserUnbanned $channel")
        Extension.log("onUserUnbanned $user")
    }

    override fun onUserUnmuted(channel: BaseChannel, user: User) {
        super.onUserUnmuted(channel, user)
        Extension.log("onUserUnmuted $channel")
        Extension.log("onUserUnmuted ${user.userId}")
        if (user.userId == SendbirdChat.currentUser?.userId) {
            try {
                // This mirrors the mute case. The dialog uses the same "dialog_circle" tag and
                // also sets keepOpen.
                fragment.setMuted(false)

                // alert user about the unmute
                CircleDialog()
                    .newInstance(
                        fragment.getString(R.string.unmuted_title), fragment.getString(R.string.unmuted_message),
                        true, {}
                    ).also { dialog ->
                        dialog.keepOpen = true
                        dialog.show(fragment.childFragmentManager, "dialog_circle")
                    }
            } catch (ignored: Exception) {
            }
        }
    }
}
