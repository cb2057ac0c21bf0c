/*
 * Declares the operations a star chat screen must provide: scrolling, typing and loading
 * indicators, sending text and files, reloading, clearing, editing and deleting messages, showing
 * errors, and switching channel. It holds no state and leaves every behavior to subclasses.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.ui.base.BaseFragment
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.data.FileMessageData

abstract class CircleBaseStarChatFragment : BaseFragment() {

    abstract fun scrollToBottom()
    abstract fun setTyping(isTyping:Boolean)
    abstract fun setLoading(isLoading:Boolean)
    abstract fun sendText(text:String)
    abstract fun sendFile(message:FileMessageData)
    abstract fun reloadChat()
    abstract fun clearMessages()

    abstract fun deleteMessage(chatData: ChatMessageViewItem)
    abstract fun editMessage(chatData: ChatMessageViewItem, message: String)
    abstract fun showError(error:String)

    abstract fun updateChannel(channelUrl:String, clearMessages:Boolean, setCurrent:Boolean)
}
