/*
 * Process-wide state of the circle part: the application context (for resources and preferences
 * where no context is passed) and the name of the screen in front, which exit logs report.
 */
package com.elrivan.bstage.browser.util

import android.content.Context

object AppState {
    /** Set by the base screens (BaseActivity.onCreate, BaseFragment.onAttach) through [attach]. */
    @Volatile
    var appContext: Context? = null
        private set

    /** The screen in front: its class name, with ":type" for a typed screen (see BaseActivity.screenType). */
    @Volatile
    var screenName: String = ""

    fun attach(context: Context) {
        appContext = context.applicationContext ?: context
    }
}
