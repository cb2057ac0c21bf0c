/*
 * Orders chat items by ascending createdAt, casting each element to ChatMessageViewItem; other
 * types throw ClassCastException.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem

class ChatMessageCreatedAtComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as ChatMessageViewItem).createdAt,
        (o2 as ChatMessageViewItem).createdAt
    )
}
