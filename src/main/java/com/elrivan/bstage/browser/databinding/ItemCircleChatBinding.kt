/*
 * Inflates one chat row's layout, or wraps one, and keeps its root with the reply, message and
 * time text views and the message image view. It does not implement ViewBinding, and bind lets an
 * already inflated row be wrapped without inflating again.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.item_circle_chat` (a CircleChatAdapter row). */
class ItemCircleChatBinding private constructor(
    val root: View,
    val replyText: TextView,
    val messageText: TextView,
    val messageImage: ImageView,
    val timeText: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemCircleChatBinding {
            // attachToParent must be false when parent is a RecyclerView, which adds rows itself;
            // parent then only supplies the row's layout params.
            val root = inflater.inflate(R.layout.item_circle_chat, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): ItemCircleChatBinding =
            ItemCircleChatBinding(
                root,
                root.findViewById(R.id.reply_text),
                root.findViewById(R.id.message_text),
                root.findViewById(R.id.message_image),
                root.findViewById(R.id.time_text)
            )
    }
}
