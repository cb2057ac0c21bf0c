/*
 * Inflates the circle alert dialog's layout, or wraps an inflated one, and exposes its root with
 * the title, cancel and confirm text views. Both inflate overloads funnel into bind, which does
 * the id lookups once, so dialog code holds the views without calling findViewById itself.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

/** Hand-written view binding of `R.layout.dialog_circle_alert` (CircleAlertDialog). */
class DialogCircleAlertBinding private constructor(
    private val rootView: View,
    val alertTitle: TextView,
    val alertCancel: TextView,
    val alertConfirm: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogCircleAlertBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogCircleAlertBinding {
            val root = inflater.inflate(R.layout.dialog_circle_alert, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): DialogCircleAlertBinding =
            DialogCircleAlertBinding(
                root,
                root.findViewById(R.id.alertTitle),
                root.findViewById(R.id.alertCancel),
                root.findViewById(R.id.alertConfirm)
            )
    }
}
