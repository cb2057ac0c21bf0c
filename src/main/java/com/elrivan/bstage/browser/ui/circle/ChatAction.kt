package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem

/**
 * Where the star feed's row actions go: edit, reply and link taps, each with the index of the circle whose feed they
 * came from (CircleActivity.circleIndex). The screen showing the feed sets [listener]; with none set, an action does
 * nothing.
 */
object ChatAction {
    interface Listener {
        fun onEditMessage(index: Int, item: ChatMessageViewItem)
        fun onReplyMessage(index: Int, item: ChatMessageViewItem)
        fun onClickedUrl(index: Int, url: String)
    }

    var listener: Listener? = null

    fun editMessage(index: Int, item: ChatMessageViewItem) {
        listener?.onEditMessage(index, item)
    }

    fun replyMessage(index: Int, item: ChatMessageViewItem) {
        listener?.onReplyMessage(index, item)
    }

    fun clickedUrl(index: Int, url: String) {
        listener?.onClickedUrl(index, url)
    }
}
