/*
 * View binding of layout bottom_sheet_multi (written by hand: no binding generator runs here): the
 * sheet's frame (layoutRoot), its card (clInner, inside clParent), the handle icon and the content
 * column, whose viewGroup holds the current page.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.elrivan.bstage.browser.R

class BottomSheetMultiBinding private constructor(
    val layoutRoot: FrameLayout,
    val clParent: ConstraintLayout,
    val clInner: ConstraintLayout,
    val ivIcon: ImageView,
    val llContent: LinearLayout,
    val viewGroup: FrameLayout
) : ViewBinding {

    override fun getRoot(): FrameLayout = layoutRoot

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): BottomSheetMultiBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomSheetMultiBinding {
            val root = inflater.inflate(R.layout.bottom_sheet_multi, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): BottomSheetMultiBinding = BottomSheetMultiBinding(
            view as FrameLayout,
            view.findViewById(R.id.clParent),
            view.findViewById(R.id.clInner),
            view.findViewById(R.id.ivIcon),
            view.findViewById(R.id.llContent),
            view.findViewById(R.id.viewGroup)
        )
    }
}
