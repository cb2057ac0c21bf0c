/*
 * Inflates one star feed row and finds its name and message text views in the same call, with no
 * separate bind.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elrivan.bstage.browser.R

/** The views of `item_circle_star_chat`, one row of the star feed (written by hand). */
class ItemCircleStarChatBinding private constructor(
    val root: View,
    val name: TextView,
    val message: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemCircleStarChatBinding {
            // attachToParent is passed to the inflater, which returns parent instead of the row
            // when it is true.
            val root = inflater.inflate(R.layout.item_circle_star_chat, parent, attachToParent)
            return ItemCircleStarChatBinding(root, root.findViewById(R.id.name), root.findViewById(R.id.message))
        }
    }
}
