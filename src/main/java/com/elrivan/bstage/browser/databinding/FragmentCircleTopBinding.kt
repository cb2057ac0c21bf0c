/*
 * Inflates the circle top fragment's layout, or wraps one, and keeps its root and the title,
 * creator, live badge and participant count text views. Each inflate overload funnels into bind,
 * the only place that searches by id, and getRoot returns the root handed to bind.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.fragment_circle_top` (TopFragment). */
class FragmentCircleTopBinding private constructor(
    private val rootView: View,
    val topTitle: TextView,
    val topCreator: TextView,
    val topLiveBadge: TextView,
    val topParticipantCount: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentCircleTopBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCircleTopBinding {
            val root = inflater.inflate(R.layout.fragment_circle_top, parent, false)
            // addView puts the root last among parent's children; the safe call does nothing when
            // parent is null.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): FragmentCircleTopBinding =
            FragmentCircleTopBinding(
                root,
                root.findViewById(R.id.topTitle),
                root.findViewById(R.id.topCreator),
                root.findViewById(R.id.topLiveBadge),
                root.findViewById(R.id.topParticipantCount)
            )
    }
}
