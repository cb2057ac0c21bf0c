/*
 * A sheet that shows a stage page (WebViewFragment) full screen, such as the sticker store. Back first
 * walks the page's history (canGoBack, then onBack), and closes the sheet once there is none; onDismiss
 * runs when the sheet has closed.
 */
package com.elrivan.bstage.browser.ui.bottomsheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import com.elrivan.bstage.browser.ui.webview.WebViewFragment

class WebViewBottomSheet(
    fragment: WebViewFragment? = null,
    private val canGoBack: () -> Boolean = { false }
) : AddFragmentBottomSheet(useFragmentStack = true, fragmentFactory = { fragment }) {

    var onBack: () -> Unit = {}
    var onDismiss: () -> Unit = {}

    init {
        fullScreen = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as ComponentDialog
        // added after the sheet's own back handling, so it is asked first
        dialog.onBackPressedDispatcher.addCallback(this) {
            if (canGoBack()) {
                onBack.invoke()
            } else {
                isEnabled = false
                dialog.onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke()
    }
}
