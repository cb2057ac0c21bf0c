/*
 * The region the app runs in: the device's country, in lower case, set when a circle room opens.
 */
package com.elrivan.bstage.browser.config

object RegionConfig {
    @Volatile
    var countryCode: String = ""
}
