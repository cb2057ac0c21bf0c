/*
 * Helpers the circle part shares: logging, dp conversion, the host URL of a stage page (where its
 * logs go), URL joining, service times, short messages on screen, which chat messages a list shows, the dark-mode
 * and status-bar lookups, a creator's name and a player's times.
 */
package com.elrivan.bstage.browser.common

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import android.view.View
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.network.data.LiveCirclesRoomDataItem
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.google.android.material.snackbar.Snackbar
import java.time.Instant

object Extension {
    const val TAG = "bstage"

    fun log(message: String, tag: String = TAG) {
        Log.d(tag, message)
    }

    /** Debug output, written only when [isVerbose]. */
    fun d(message: String) {
        if (isVerbose()) Log.d(TAG, message)
    }

    /**
     * Whether verbose output (SDK log levels, debug lines) is on: the log tag "bstage" is loggable
     * at VERBOSE, e.g. after `adb shell setprop log.tag.bstage VERBOSE`.
     */
    fun isVerbose(): Boolean = Log.isLoggable(TAG, Log.VERBOSE)

    /** [dp] in pixels, rounded: 20.0 at density 3 gives 60. */
    fun dpToPx(context: Context, dp: Double): Int = (dp * context.resources.displayMetrics.density + 0.5).toInt()

    @JvmName("contextDpToPx")
    fun Context.dpToPx(dp: Double): Int = dpToPx(this, dp)

    /**
     * The origin (scheme, host and port) of a stage page's [url]: the host that the stage's logs and
     * API calls go to. With [keepPath], the first [maxSegments] path segments are kept as well. A
     * URL without a scheme is read as https; an empty or host-less URL gives "".
     * Example: (6, "https://stage.example.com/home?x=1", false) gives "https://stage.example.com".
     */
    fun formatUrl(maxSegments: Int, url: String?, keepPath: Boolean): String {
        if (url.isNullOrBlank()) return ""
        val uri = Uri.parse(if (url.contains("://")) url.trim() else "https://${url.trim()}")
        val host = uri.host
        if (host.isNullOrEmpty()) return ""
        val origin = buildString {
            append(uri.scheme ?: "https").append("://").append(host)
            if (uri.port != -1) append(':').append(uri.port)
        }
        if (!keepPath) return origin
        val segments = uri.pathSegments.take(maxSegments.coerceAtLeast(0))
        return if (segments.isEmpty()) origin else origin + "/" + segments.joinToString("/")
    }

    /** [base] and [path] joined with exactly one "/": ("http://h/", "/svc/a") gives "http://h/svc/a". */
    fun joinUrl(base: String?, path: String): String {
        val left = base.orEmpty().trimEnd('/')
        val right = path.trimStart('/')
        return if (right.isEmpty()) left else "$left/$right"
    }

    /** The epoch milliseconds of an ISO-8601 time as the service writes it, e.g. "2024-05-01T10:00:00Z". */
    fun parseTime(time: String): Long = Instant.parse(time).toEpochMilli()

    /**
     * Shows [text] in a short snackbar on [view], on the main thread; nothing when [activity] is
     * finishing.
     */
    fun showMessage(activity: Activity, view: View, text: String) {
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Whether a channel message belongs in a chat list: it exists, has an id and carries something to
     * show (text, or the JSON of an emoticon or image).
     */
    fun isValidMessage(item: ChatMessageViewItem): Boolean {
        val message = item.baseMessage ?: return false
        return message.messageId > 0 && message.message.isNotBlank()
    }

    fun isDarkMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** The status bar's height in pixels, from the system's dimension; 0 when it has none. */
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** [View.setSafeOnClickListener] in call form. */
    fun setOnSafeClickListener(view: View, onClick: (View) -> Unit) {
        view.setSafeOnClickListener(onClick)
    }

    /** The name shown for [creator]: its nickname, or a stand-in text when it has none. */
    fun displayName(context: Context, creator: LiveCirclesRoomDataItem.Creator?): String =
        creator?.nickname?.takeUnless { it.isBlank() } ?: context.getString(R.string.circle_history_no_name)

    /** [seconds] as a player shows a time: "mm:ss", or "h:mm:ss" from an hour on; 3725 gives "1:02:05". */
    fun formatPlayTime(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format("%02d:%02d", s / 60, s % 60)
    }

    /** How much of a time a player shows: seconds only, with minutes, or with hours too. */
    enum class TimeConvertType(val level: Int) { SECONDS(0), MINUTES(1), HOURS(2) }
}
