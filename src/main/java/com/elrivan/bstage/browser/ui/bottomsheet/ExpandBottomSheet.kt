/*
 * A material bottom sheet that reports its expanding and collapsing and lets the sheet decide on
 * back. An expandable sheet opens collapsed (at its peek height) and can be dragged up to expanded;
 * a sheet that is not expandable opens expanded and closes when dragged down. A fullScreen sheet
 * fills the screen. Back asks onBackPressed: true closes the sheet, false keeps it (the sheet used
 * the press).
 */
package com.elrivan.bstage.browser.ui.bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import com.elrivan.bstage.browser.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class ExpandBottomSheet(val expandable: Boolean = false) : BottomSheetDialogFragment() {

    /** Set before the sheet is shown: the sheet then fills the screen. */
    var fullScreen = false

    /** Back was pressed: true lets the sheet close, false means the sheet used the press. */
    open fun onBackPressed(): Boolean = true

    /** The sheet reached its expanded state. */
    open fun onExpanded() {}

    /** The sheet reached its collapsed state. */
    open fun onCollapsed() {}

    override fun getTheme(): Int = R.style.Theme_Circle_BottomSheet

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.onBackPressedDispatcher.addCallback(this) {
            if (onBackPressed()) dismiss()
        }
        dialog.behavior.apply {
            skipCollapsed = !expandable || fullScreen
            state = if (skipCollapsed) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_EXPANDED -> onExpanded()
                        BottomSheetBehavior.STATE_COLLAPSED -> onCollapsed()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        if (fullScreen) {
            (dialog as? BottomSheetDialog)?.let { sheet ->
                sheet.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let {
                    it.layoutParams = it.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
                }
                sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
