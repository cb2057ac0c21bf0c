/*
 * Requests an older page when a scroll stops at the top of the list. A load is skipped while one
 * is running, once no more pages exist, or when currentList is empty. The id of the first (oldest)
 * item in currentList is passed to the fragment.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.recyclerview.widget.RecyclerView

class LoadMoreScrollListener(val fragment: CircleStarBmfChatFragment) :
    RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // canScrollVertically(-1) is false at the top, and also when the content doesn't fill the
        // list.
        if (!recyclerView.canScrollVertically(-1)) {
            if (fragment.hasMoreMessages && !fragment.loadingMessages) {
                if (fragment.circleStarChatAdapter.currentList.isNotEmpty()) {
                    // fails fast when the message has no creation time
                    val createdAt =
                        fragment.circleStarChatAdapter.currentList.first().baseMessage?.createdAt!!
                    fragment.loadMessagesPreviousMessages(
                        fragment.circleStarChatAdapter.currentList.first().baseMessage?.messageId.toString()
                    )
                }
            }
        }
    }
}
