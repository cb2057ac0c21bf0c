/*
 * Inflates the circle dialog's layout, or wraps one, holding its root and five text views: title,
 * content, sub-content, cancel and confirm. Unlike most of its sibling bindings it does not
 * implement ViewBinding, so the root is a plain public field rather than getRoot().
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.dialog_circle` (CircleDialog). */
class DialogCircleBinding private constructor(
    val root: View,
    val dialogTitle: TextView,
    val dialogContent: TextView,
    val dialogSubContent: TextView,
    val dialogCancel: TextView,
    val dialogConfirm: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogCircleBinding {
            val root = inflater.inflate(R.layout.dialog_circle, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * If a view found by one of these ids is not a TextView, construction fails with a
         * ClassCastException.
         */
        @JvmStatic
        fun bind(root: View): DialogCircleBinding =
            DialogCircleBinding(
                root,
                root.findViewById(R.id.dialog_title),
                root.findViewById(R.id.dialog_content),
                root.findViewById(R.id.dialog_sub_content),
                root.findViewById(R.id.dialog_cancel),
                root.findViewById(R.id.dialog_confirm)
            )
    }
}
