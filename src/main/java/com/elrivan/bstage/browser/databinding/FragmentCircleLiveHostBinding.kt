/*
 * Inflates the live host fragment's layout, or wraps one, and keeps its root and four text views:
 * elapsed, end, countdown and start. The inflate overloads build the tree and pass it to bind,
 * which does each id lookup once, so the host screen reads these fields directly.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.fragment_circle_live_host` (CircleLiveHostFragment, over the live frame). */
class FragmentCircleLiveHostBinding private constructor(
    private val rootView: View,
    val hostElapsed: TextView,
    val hostEnd: TextView,
    val hostCountdown: TextView,
    val hostStart: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FragmentCircleLiveHostBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCircleLiveHostBinding {
            val root = inflater.inflate(R.layout.fragment_circle_live_host, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * bind also works on a view tree inflated elsewhere, as long as it holds these four ids as
         * TextViews.
         */
        @JvmStatic
        fun bind(root: View): FragmentCircleLiveHostBinding =
            FragmentCircleLiveHostBinding(
                root,
                root.findViewById(R.id.hostElapsed),
                root.findViewById(R.id.hostEnd),
                root.findViewById(R.id.hostCountdown),
                root.findViewById(R.id.hostStart)
            )
    }
}
