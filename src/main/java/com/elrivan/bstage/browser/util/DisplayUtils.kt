/*
 * Screen and device lookups for the circle screens: sizes, dp conversion, orientation, tablet and
 * dark mode, the stage host of a page URL, colours as text, the device's id, country and font scale.
 */
package com.elrivan.bstage.browser.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import com.elrivan.bstage.browser.common.Extension
import java.util.Locale

object DisplayUtils {

    /** Whether the screens write their view-state lines to the log (see [Extension.isVerbose]). */
    val VIEW_LOG: Boolean
        get() = Extension.isVerbose()

    fun log(message: String, tag: String) {
        Extension.log(message, tag)
    }

    /** The app window's height in pixels (without the system bars that the window does not cover). */
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** The whole display's height in pixels, system bars included. */
    fun getDisplayHeight(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(metrics)
            metrics.heightPixels
        }
    }

    /** The navigation bar's height in pixels, from the system's dimension; 0 when it has none. */
    fun getNavigationBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun dpToPx(context: Context, dp: Double): Int = Extension.dpToPx(context, dp)

    /** [dp] in pixels at the device's density, for code without a context. */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** A large or extra-large screen (at least about 640 x 480 dp). */
    fun isTabletDevice(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    /** "TABLET" or "PHONE", as the live logs report the device. */
    fun getDeviceType(context: Context): String = if (isTabletDevice(context)) "TABLET" else "PHONE"

    fun isDarkMode(context: Context): Boolean = Extension.isDarkMode(context)

    /**
     * The stage host of [url] (see [Extension.formatUrl]): "https://stage.example.com/a/b" gives
     * "https://stage.example.com", or with [keepPath] its path too.
     */
    fun formatUrl(url: String?, keepPath: Boolean = false, maxSegments: Int = 6): String =
        Extension.formatUrl(maxSegments, url, keepPath)

    /** [color] as "#AARRGGBB", e.g. opaque red gives "#FFFF0000". */
    fun toHexColor(color: Int): String = String.format(Locale.ROOT, "#%08X", color)

    /** The device's country (ISO 3166 code of its locale, e.g. "KR"); "" when the locale has none. */
    fun getCountryCode(): String = Locale.getDefault().country

    /** The id that this app sees for the device (Settings.Secure.ANDROID_ID); "" when there is none. */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The user's font scale (1.0 is the default size). */
    fun getFontSize(configuration: Configuration): Float = configuration.fontScale
}
