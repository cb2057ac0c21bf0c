/*
 * The room's chat list in CircleActivity (its ChatFragment2, container containerChat). newInstance picks the room's
 * chat platform from the join info: CircleChatFragment over a Sendbird open channel for "SENDBIRD", otherwise
 * CircleBmfChatFragment over the service's own (BMF) chat. What the screen asks (show or hide the list, its mode,
 * send) goes to the operations each subclass implements; a row's menu and links are handled here for both.
 */
package com.elrivan.bstage.browser.ui.circle

import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.view.View
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.ui.base.BaseFragment
import com.elrivan.bstage.browser.ui.circle.CircleChatFragment.CircleChatType
import com.elrivan.bstage.browser.ui.circle.data.ChatData
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.sendbird.android.message.BaseMessage

abstract class CircleBaseChatFragment : BaseFragment(), View.OnClickListener {

    /** The list's adapter, once the view exists. */
    abstract val circleChatAdapter: CircleChatAdapter?

    /** Whether the list is shown (expanded). */
    abstract fun isLoadingVisible(): Boolean

    abstract fun createMessageText(message: ChatMessageViewItem): SpannableStringBuilder

    /** Sends [msg] (with [emoticonItem] when one is picked), answering [parent] when given. */
    abstract fun sendMessage(msg: String, parent: ChatMessageViewItem?, emoticonItem: EmoticonResponseData.Item?)

    abstract fun setChatType(type: CircleChatType)

    /** Shows or hides the list (it keeps its place). */
    abstract fun setLoadingVisible(visible: Boolean)

    abstract fun handleConnectionState(isConnected: Boolean)

    override fun onClick(v: View?) {
    }

    fun setVisible(visible: Boolean) = setLoadingVisible(visible)

    fun isExpanded(): Boolean = isLoadingVisible()

    /** 1: the room in chat mode (TypeNormal); 2: beside a live or replay (TypeLive). */
    fun setMessageListMode(mode: Int) = setChatType(if (mode == 1) CircleChatType.TypeNormal else CircleChatType.TypeLive)

    fun send(text: String, reply: BaseMessage?, emoticon: EmoticonResponseData.Item?) =
        sendMessage(text, reply?.let { ChatMessageViewItem(it) }, emoticon)

    /** The row menu's reply: the room screen quotes the message above its input. */
    fun replyMessage(data: ChatData) {
        (activity as? CircleActivity)?.showReplyMessage(data.baseMessage)
    }

    /** A link in a message opens in the browser. */
    fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (url.contains("://")) url else "https://$url")))
        } catch (e: Exception) {
            Extension.log("openLink $url: $e")
        }
    }

    companion object {
        fun newInstance(creatorId: String, channelId: String): CircleBaseChatFragment =
            if (CircleManager.baseInfo?.chat?.platformType.equals("SENDBIRD", ignoreCase = true)) {
                CircleChatFragment().apply {
                    starUserId = creatorId
                    channelUrl = channelId
                }
            } else {
                CircleBmfChatFragment().apply {
                    starUserId = creatorId
                    channelUrl = channelId
                }
            }
    }
}
