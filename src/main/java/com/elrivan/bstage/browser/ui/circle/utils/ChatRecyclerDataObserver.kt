package com.elrivan.bstage.browser.ui.circle.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.ui.circle.CircleStarChatAdapter

/**
 * Keeps the star feed on its newest row: once [enabled], messages added at the end of the list (before the typing
 * row) are scrolled into view when the row before them was in view, or the list is not laid out yet. Rows added
 * above, as older pages are, leave the position alone.
 */
class ChatRecyclerDataObserver(
    private val recyclerView: RecyclerView,
    private val adapter: CircleStarChatAdapter
) : RecyclerView.AdapterDataObserver() {

    /** The fragments set it after their first change to the list. */
    var enabled = false

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        if (!enabled || positionStart + itemCount < adapter.currentList.size) return
        val lastVisible = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
            ?: RecyclerView.NO_POSITION
        if (lastVisible == RecyclerView.NO_POSITION || lastVisible >= positionStart - 1) {
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }
    }
}
