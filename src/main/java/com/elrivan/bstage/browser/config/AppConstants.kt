/*
 * Links out of the app.
 */
package com.elrivan.bstage.browser.config

object AppConstants {
    /**
     * Opens a page in the "world.mnetplus" app. Its last four characters ("%URL") are a placeholder
     * that the caller replaces with the page's URL.
     */
    const val APP_LINK = "mnetplus://open?url=%URL"
}
