/*
 * App settings read where no context is passed: they come from the circle part's preferences
 * through the application context (AppState).
 */
package com.elrivan.bstage.browser.config

import com.elrivan.bstage.browser.prefs.PreferenceUtils
import com.elrivan.bstage.browser.util.AppState
import java.util.Locale

object ConfigPrefs {
    /** The language tag saved under [key] (e.g. "en-US"); the device's own tag when none is saved. */
    fun getLanguageTag(key: String): String {
        val saved = AppState.appContext?.let { PreferenceUtils.getPreferences(it).getString(key, null) }
        return if (saved.isNullOrEmpty()) Locale.getDefault().toLanguageTag() else saved
    }
}
