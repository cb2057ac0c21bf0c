/*
 * Inflates the circle chat fragment's layout, or wraps one, and holds its message list and its
 * new-message view. Two read-only properties hand back the same two objects under other names, so
 * code using either naming reaches identical views; bind does the two id lookups.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R

/**
 * Hand-written view binding of `R.layout.fragment_circle_chat` (CircleChatFragment, CircleBmfChatFragment). The list
 * and the jump-to-newest button also go by the names CircleChatFragment's helpers use: [chatRecyclerView],
 * [scrollToBottomButton].
 */
class FragmentCircleChatBinding private constructor(
    val root: View,
    val recyclerView: RecyclerView,
    val viewNewMessage: View
) {
    /**
     * Not a second lookup: the getter returns the recyclerView object itself on each call.
     */
    val chatRecyclerView: RecyclerView
        get() = recyclerView

    val scrollToBottomButton: View
        get() = viewNewMessage

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentCircleChatBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCircleChatBinding {
            // Inflated unattached so the returned view is the layout's root, which bind searches.
            val root = inflater.inflate(R.layout.fragment_circle_chat, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): FragmentCircleChatBinding =
            FragmentCircleChatBinding(root, root.findViewById(R.id.recycler_view), root.findViewById(R.id.view_new_message))
    }
}
