/*
 * How hidden system bars come back: a swipe from the edge shows them for a moment, on top of the
 * content, and they hide again by themselves.
 */
package com.elrivan.bstage.browser.util

import android.os.Build
import android.view.WindowInsetsController
import androidx.annotation.RequiresApi

object SystemBarsHelper {
    @RequiresApi(Build.VERSION_CODES.R)
    fun configureInsetsController(controller: WindowInsetsController) {
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
