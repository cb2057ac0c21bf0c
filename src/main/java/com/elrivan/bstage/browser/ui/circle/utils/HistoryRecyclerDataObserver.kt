package com.elrivan.bstage.browser.ui.circle.utils

import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.ui.circle.CircleHistoryAdapter

/**
 * Keeps a circle's history on its newest row: the list is reversed (row 0, the newest, at the bottom), so rows added
 * at 0 (the first page) are scrolled to; older pages, added after the last row, show above without moving the list.
 */
class HistoryRecyclerDataObserver(
    private val recyclerView: RecyclerView,
    private val adapter: CircleHistoryAdapter
) : RecyclerView.AdapterDataObserver() {

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        if (positionStart == 0 && adapter.itemCount > 0) recyclerView.scrollToPosition(0)
    }
}
