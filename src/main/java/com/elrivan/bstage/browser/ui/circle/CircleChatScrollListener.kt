/*
 * Reacts to scrolling of the chat RecyclerView. At the top it pages older messages, when scrolling
 * stops it records whether the list rests near its end, and on every scroll it shows or hides the
 * scroll-to-bottom button. It reads the fragment's hasMore and loadingMore and writes its
 * isAtBottom.
 */
package com.elrivan.bstage.browser.ui.circle

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.common.Extension

class CircleChatScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val fragment: CircleChatFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // scroll up
        if (!recyclerView.canScrollVertically(-1) && fragment.hasMore && !fragment.loadingMore && fragment.circleChatAdapter.currentList.isNotEmpty()) {
            // Paging runs only when the list cannot scroll further up, more pages exist, no load
            // is running and the list is not empty. The createdAt of the first (oldest) item in currentList
            // is the cursor for older messages.
            fragment.loadMessages(fragment.circleChatAdapter.currentList.first().baseMessage?.createdAt!!, false)
        }

        // track whether the list rests at its end
        if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
            val listLayoutManager = fragment.binding.chatRecyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItem = listLayoutManager.findLastVisibleItemPosition()
            val totalCount = fragment.circleChatAdapter.itemCount

            // isAtBottom is true when the last visible position is within two of itemCount. For example, with 50
            // items it is true for 48 or 49.
            fragment.isAtBottom = lastVisibleItem >= totalCount - 2
            Extension.log("checkLastPosition => $newState //${fragment.isAtBottom}")

        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        Extension.log("lastVisibleItem = " + layoutManager.findLastVisibleItemPosition())
        Extension.log("circleChatAdapter.currentList.size = " + fragment.circleChatAdapter.currentList.size)

        // The button stays visible while the last visible position is below the last index. For example, with 20
        // items a result of 15 shows it and 19 hides it.
        if (fragment.circleChatAdapter.currentList.size - 1 > layoutManager.findLastVisibleItemPosition()) {
            fragment.binding.scrollToBottomButton.visibility = View.VISIBLE
        } else {
            fragment.binding.scrollToBottomButton.visibility = View.GONE
        }
    }
}
