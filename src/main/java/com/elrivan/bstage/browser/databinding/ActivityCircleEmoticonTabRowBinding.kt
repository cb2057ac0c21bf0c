/*
 * Finds the tab frame and its icon in an emoticon tab row by id and keeps them with the root view.
 * The single-argument inflate passes no parent. The three-argument form inflates detached, adds
 * the root to the parent itself when asked, and both forms end in bind.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.activity_circle_emoticon_tab_row` (CircleEmoticonTabAdapter). */
class ActivityCircleEmoticonTabRowBinding private constructor(
    private val rootView: View,
    val tabLayout: FrameLayout,
    val tabImage: ImageView
) : ViewBinding {

    override fun getRoot(): View = rootView
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityCircleEmoticonTabRowBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityCircleEmoticonTabRowBinding {
            val root = inflater.inflate(R.layout.activity_circle_emoticon_tab_row, parent, false)
            // A null parent with attachToParent true adds nothing, but the row is still bound.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): ActivityCircleEmoticonTabRowBinding =
            ActivityCircleEmoticonTabRowBinding(
                root,
                root.findViewById(R.id.tabLayout),
                root.findViewById(R.id.tabImage)
            )
    }
}
