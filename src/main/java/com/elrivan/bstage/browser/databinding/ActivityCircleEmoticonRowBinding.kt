/*
 * Finds the three views of an emoticon row by id and keeps them with the row's root, so an adapter
 * reaches them without further lookups. Callers go through the companion: each inflate always
 * inflates detached, adds the root to the parent itself only when asked, and ends in bind, which
 * can also wrap a row inflated elsewhere. The binding also stores a lifecycle owner that only its
 * own getter reads back.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.activity_circle_emoticon_row` (CircleEmoticonAdapter). */
class ActivityCircleEmoticonRowBinding private constructor(
    private val rootView: View,
    val emoticonLayout: FrameLayout,
    val emoticonImage: ImageView,
    val indexText: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView

    /**
     * Null until setLifecycleOwner is called. Within this class, only getLifecycleOwner reads it,
     * so setting it changes nothing in the row.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    /** The owner the row's views live under, kept as a data binding keeps it (nothing in the row observes it). */
    fun setLifecycleOwner(owner: LifecycleOwner?) {
        lifecycleOwner = owner
    }

    fun getLifecycleOwner(): LifecycleOwner? = lifecycleOwner

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityCircleEmoticonRowBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityCircleEmoticonRowBinding {
            // The parent only lends layout params here. With a null parent, the root's layout
            // attributes from the XML are not applied.
            val root = inflater.inflate(R.layout.activity_circle_emoticon_row, parent, false)
            // With attachToParent true but a null parent, nothing is added, and the detached root
            // is still bound and returned.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Each property is a non-null type, so the layout is expected to contain all three ids.
         */
        @JvmStatic
        fun bind(root: View): ActivityCircleEmoticonRowBinding =
            ActivityCircleEmoticonRowBinding(
                root,
                root.findViewById(R.id.emoticonLayout),
                root.findViewById(R.id.emoticonImage),
                root.findViewById(R.id.indexText)
            )
    }
}
