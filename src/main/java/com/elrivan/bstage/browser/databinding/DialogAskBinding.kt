/*
 * Inflates the ask dialog's layout, or wraps one already inflated, and keeps its root and its
 * title, message and close text views. Every inflate path ends in bind, which looks each view up
 * once by id, so callers read fields instead of searching the tree.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.dialog_ask` (AskDialog). */
class DialogAskBinding private constructor(
    private val rootView: View,
    val askTitle: TextView,
    val askMessage: TextView,
    val askClose: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView
    companion object {
        /**
         * With no parent, the inflater makes no layout params for the layout's root, so the root's
         * own layout_ size attributes are not applied.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogAskBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogAskBinding {
            // Inflating unattached makes the returned view the layout's own root, not parent,
            // which bind needs; parent, when given, still supplies its layout params.
            val root = inflater.inflate(R.layout.dialog_ask, parent, false)
            // The view is added only when asked and a parent exists; a null parent with
            // attachToParent true adds nothing and still returns a binding.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): DialogAskBinding =
            DialogAskBinding(
                root,
                root.findViewById(R.id.askTitle),
                root.findViewById(R.id.askMessage),
                root.findViewById(R.id.askClose)
            )
    }
}
