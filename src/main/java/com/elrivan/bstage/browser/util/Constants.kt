/*
 * Fixed values the circle part sends or appends: the sticker store page and its theme parameter,
 * and the target of the app's own log events.
 */
package com.elrivan.bstage.browser.util

object Constants {
    /**
     * The sticker store page of a stage and its theme parameter: appended to the stage host, then
     * "LIGHT" or "DARK" and further parameters.
     */
    const val THEME_PARAM = "/sticker/store?theme="

    /** The "to" of the app's own events (APP_OPEN). */
    const val LOG_DESTINATION = "APP"
}
