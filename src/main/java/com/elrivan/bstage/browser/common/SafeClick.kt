/*
 * A click listener that ignores repeated taps: after a handled click, further clicks on the view are
 * dropped for a short interval, so a double tap opens a screen or sends a request once.
 */
package com.elrivan.bstage.browser.common

import android.os.SystemClock
import android.view.View

/** Clicks within this many milliseconds of the last handled one are ignored. */
const val SAFE_CLICK_INTERVAL_MS = 600L

fun View.setSafeOnClickListener(onClick: (View) -> Unit) {
    var lastClickAt = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickAt == 0L || now - lastClickAt >= SAFE_CLICK_INTERVAL_MS) {
            lastClickAt = now
            onClick(view)
        }
    }
}
