/*
 * Reads the app's hidden configuration strings. It decodes nothing: decrypt returns its input
 * unchanged, so a check that compares the result with a build flavour ("dev", "qa") never matches
 * and the debug-only paths stay off.
 */
package com.elrivan.bstage.browser.common

class AesUtil private constructor() {

    /** The input unchanged: a hidden string is not decoded, and no base64 text equals "dev". */
    fun decrypt(text: String): String = text

    companion object {
        private val instance = AesUtil()

        @JvmStatic
        fun getInstance(): AesUtil = instance
    }
}
