/*
 * Requests an older page when a scroll stops at the top of the list. A load is skipped while one
 * is running, once no more pages exist, or when currentList is empty or starts with no message. The id of the first (oldest)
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
                    // a first row with no message (a file still being sent) starts no load
                    val createdAt =
                        fragment.circleStarChatAdapter.currentList.first().baseMessage?.createdAt ?: return
                    fragment.loadMessagesPreviousMessages(
                        fragment.circleStarChatAdapter.currentList.first().baseMessage?.messageId.toString()
                    )
                }
            }
        }
    }
}
