/*
 * How hidden system bars come back: a swipe from the edge shows them for a moment, on top of the
 * content, and they hide again by themselves; shown bars stay.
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

    /** The bars were hidden: they come back as [configureInsetsController] says. */
    @RequiresApi(Build.VERSION_CODES.R)
    fun onBarsHidden(controller: WindowInsetsController) = configureInsetsController(controller)

    /** The bars were shown: they stay, as by default. */
    @RequiresApi(Build.VERSION_CODES.R)
    fun onBarsShown(controller: WindowInsetsController) {
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
    }
}
