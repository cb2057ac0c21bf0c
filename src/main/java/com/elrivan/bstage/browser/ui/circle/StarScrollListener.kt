/*
 * Loads older star messages when the list can no longer scroll up, which means the top has been
 * reached. A page is requested only while hasMore is true, no load is running and the list has
 * items, the first of them a message. It asks for messages before the first item's createdAt and passes that message's id as
 * the token.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.recyclerview.widget.RecyclerView

class StarScrollListener(
    private val fragment: CircleStarChatFragment
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (!recyclerView.canScrollVertically(-1)) {
            if (fragment.hasMore && !fragment.loadingMore && fragment.circleStarChatAdapter.currentList.isNotEmpty()) {
                val createdAt = fragment.circleStarChatAdapter.currentList.first().baseMessage?.createdAt ?: return
                CircleStarChatFragment.loadMessages(fragment, createdAt, fragment.circleStarChatAdapter.currentList.first().baseMessage?.messageId.toString())
            }
        }
    }
}
