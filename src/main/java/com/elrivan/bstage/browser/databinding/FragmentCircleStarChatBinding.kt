package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R

/**
 * The views of `fragment_circle_star_chat` (written by hand: no binding generator runs here). The two star feeds name
 * four of the views differently; the second names are the same views.
 */
class FragmentCircleStarChatBinding private constructor(
    val root: View,
    val list: RecyclerView,
    /** Shown until the first messages arrive, and when the feed is empty. */
    val weSkeleton: View,
    val toolbarTitle: TextView,
    val imageViewStar: ImageView,
    /** The text inside [weSkeleton]. */
    val toolbarSubtitle: TextView,
    val layoutAskFloating: View,
    val tvPrice: TextView
) {
    val layoutNoReport: View get() = weSkeleton
    val name: TextView get() = toolbarTitle
    val arrowDown: ImageView get() = imageViewStar
    val noReportDescription: TextView get() = toolbarSubtitle

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCircleStarChatBinding {
            val root = inflater.inflate(R.layout.fragment_circle_star_chat, parent, attachToParent)
            return FragmentCircleStarChatBinding(
                root,
                root.findViewById(R.id.list),
                root.findViewById(R.id.we_skeleton),
                root.findViewById(R.id.toolbar_title),
                root.findViewById(R.id.image_view_star),
                root.findViewById(R.id.toolbar_subtitle),
                root.findViewById(R.id.layout_ask_floating),
                root.findViewById(R.id.tv_price)
            )
        }
    }
}
