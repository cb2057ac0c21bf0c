/*
 * The circle part's preferences: one private file named after the package, which the web bridge
 * and the circle screens share (keyboard heights, guide and coach-mark flags, sticker settings).
 */
package com.elrivan.bstage.browser.prefs

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
}
