/*
 * Inflates one history row and looks up its avatar, name, message and video views in the same
 * call; there is no bind, so each instance comes from a fresh inflation.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elrivan.bstage.browser.R

/** The views of `item_circle_history`, one row of a circle's history (written by hand). */
class ItemCircleHistoryBinding private constructor(
    val root: View,
    val avatar: ImageView,
    val name: TextView,
    val message: TextView,
    val video: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemCircleHistoryBinding {
            // With attachToParent true the inflater returns parent, so root and the lookups would
            // be parent's, not the row's.
            val root = inflater.inflate(R.layout.item_circle_history, parent, attachToParent)
            return ItemCircleHistoryBinding(
                root, root.findViewById(R.id.avatar), root.findViewById(R.id.name), root.findViewById(R.id.message),
                root.findViewById(R.id.video)
            )
        }
    }
}
