/*
 * Inflates the guide dialog's layout, or wraps one, keeping its root and its title, message and
 * confirm text views. inflate builds the view tree and hands it to bind, which alone does the id
 * lookups; getRoot returns that same root.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.dialog_guide` (GuideDialogFragment). */
class DialogGuideBinding private constructor(
    private val rootView: View,
    val guideTitle: TextView,
    val guideMessage: TextView,
    val guideConfirm: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogGuideBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogGuideBinding {
            val root = inflater.inflate(R.layout.dialog_guide, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): DialogGuideBinding =
            DialogGuideBinding(
                root,
                root.findViewById(R.id.guideTitle),
                root.findViewById(R.id.guideMessage),
                root.findViewById(R.id.guideConfirm)
            )
    }
}
