/*
 * Orders chat items by createdAt with compareValues, so a null createdAt sorts first; every
 * element must be a ChatMessageViewItem, or the cast throws ClassCastException.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem

class CreatedAtComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as ChatMessageViewItem).createdAt, (o2 as ChatMessageViewItem).createdAt)
    }
}
