/*
 * Reads the web bridge's hidden configuration values. It decodes nothing: getValue returns its
 * input unchanged, which is never "dev", so the page's debug mode stays off.
 */
package com.elrivan.bstage.browser.util

class WebViewUtils private constructor() {

    /** The input unchanged: a hidden value is not decoded. */
    fun getValue(text: String): String = text

    companion object {
        private val instance = WebViewUtils()

        @JvmStatic
        fun getInstance(): WebViewUtils = instance
    }
}
