/*
 * App-wide settings of the circle part kept in its preferences (PreferenceUtils).
 */
package com.elrivan.bstage.browser.common

import android.content.Context
import com.elrivan.bstage.browser.prefs.PreferenceUtils

object GlobalConfig {
    object Prefs {
        private const val KEY_FAVORITE = "KEY_CIRCLE_FAVORITE"

        /** Whether the user follows the circle creators' history (the follow button is on). */
        fun isFavorite(context: Context): Boolean = PreferenceUtils.getPreferences(context).getBoolean(KEY_FAVORITE, false)

        fun setFavorite(context: Context, favorite: Boolean) {
            PreferenceUtils.getPreferences(context).edit().putBoolean(KEY_FAVORITE, favorite).apply()
        }
    }
}
