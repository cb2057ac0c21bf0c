/*
 * A notice at the bottom of a screen: [bar] is a snackbar on the given view with the text, shown
 * for a long duration once the caller shows it.
 */
package com.elrivan.bstage.browser.util

import android.view.View
import com.google.android.material.snackbar.Snackbar

class BottomNotice(view: View, text: String) {
    val bar: Snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
}
