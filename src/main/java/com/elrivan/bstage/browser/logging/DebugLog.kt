/*
 * Debug lines of the circle part: written only while verbose output is on (Extension.isVerbose). The last argument
 * of each call names the helper that writes them (Extension).
 */
package com.elrivan.bstage.browser.logging

import com.elrivan.bstage.browser.common.Extension

object DebugLog {
    /** [parts] joined, without the writing helper. */
    fun d(vararg parts: Any?) {
        Extension.d(parts.filter { it !is Extension }.joinToString(""))
    }

    /** [message] followed by [value]. */
    fun logWithValue(message: String, value: Int, writer: Extension) {
        writer.d(message + value)
    }
}
