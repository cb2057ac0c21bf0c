package com.elrivan.bstage.browser.ui.dialog

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs: whether the user can cancel it (back key, outside touch) and whether it fills the
 * screen. Subclasses keep their callbacks in fields, which a recreated fragment does not get back, so a dialog
 * restored from saved state closes itself instead of showing buttons that do nothing.
 */
open class BaseDialog(
    private val dialogCancelable: Boolean = true,
    private val fullScreen: Boolean = false
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = dialogCancelable
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
