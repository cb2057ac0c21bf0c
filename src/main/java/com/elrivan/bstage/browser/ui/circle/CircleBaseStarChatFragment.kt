/*
 * Declares the operations a star chat screen must provide: scrolling, typing and loading
 * indicators, sending text and files, reloading, clearing, editing and deleting messages, showing
 * errors, and switching channel. It holds only the binding and price text that CircleActivity reaches, and leaves the
 * feed's behavior to subclasses.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.databinding.FragmentCircleStarChatBinding
import com.elrivan.bstage.browser.ui.base.BaseFragment
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.data.FileMessageData

abstract class CircleBaseStarChatFragment : BaseFragment() {

    lateinit var binding: FragmentCircleStarChatBinding

    /** The price line that CircleActivity formats for the room; the feed shows the bare number in binding.tvPrice. */
    var priceText: String = ""

    abstract fun scrollToBottom()
    abstract fun setTyping(isTyping:Boolean)
    abstract fun setLoading(isLoading:Boolean)
    abstract fun sendText(text:String)
    abstract fun sendFile(message:FileMessageData)
    abstract fun reloadChat()
    abstract fun clearMessages()

    abstract fun deleteMessage(chatData: ChatMessageViewItem?)
    abstract fun editMessage(chatData: ChatMessageViewItem?, message: String?)
    abstract fun showError(error:String)

    abstract fun updateChannel(channelUrl:String, clearMessages:Boolean, setCurrent:Boolean)

    // What CircleActivity asks of the star feed. The feed has no participant layout, parent text or emoticon panel of
    // its own, so those three calls leave it as it is.
    open fun toggleChatParticipantLayout(visible: Boolean) {}

    open fun updateParentText() {}

    open fun setEmoticonMode(isEmoticonMode: Boolean) {}

    /** An expanded chat area shows the newest messages. */
    open fun setExpanded(isExpanded: Boolean) {
        if (isExpanded) scrollToBottom()
    }

    open fun refresh() = reloadChat()

    /** The room's theme colour goes where the feed takes it at inflation. */
    open fun updateTheme(theme: String) = showError(theme)

    companion object {
        /**
         * The star feed of the joined room: over its Sendbird channel when the room chats on Sendbird, else over the
         * API. The stars are the channel's operators or the API's STAR messages, so [creatorId] is not needed.
         */
        fun newInstance(creatorId: String, channelId: String, theme: String): CircleBaseStarChatFragment =
            if (CircleManager.requireBaseInfo().chat.platformType == "SENDBIRD") {
                CircleStarChatFragment().apply {
                    channelUrl = channelId
                    themeColor = theme
                }
            } else {
                CircleStarBmfChatFragment().apply { themeColor = theme }
            }
    }
}
