/*
 * Inflates the circle live fragment's layout, or wraps an inflated one, and keeps its root and the
 * FrameLayout with id liveFrame. Both inflate overloads end in bind, which does that single
 * lookup.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.fragment_circle_live` (LiveFragment, LiveEventFragment). */
class FragmentCircleLiveBinding private constructor(
    private val rootView: View,
    val liveFrame: FrameLayout
) : ViewBinding {

    override fun getRoot(): View = rootView
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentCircleLiveBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCircleLiveBinding {
            // attachToRoot stays false so the result is the layout's root; adding to parent, when
            // asked, happens afterwards.
            val root = inflater.inflate(R.layout.fragment_circle_live, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): FragmentCircleLiveBinding =
            FragmentCircleLiveBinding(
                root,
                root.findViewById(R.id.liveFrame)
            )
    }
}
