/*
 * Holds a reference to a CircleLiveHostFragment and declares no members of its own.
 */
package com.elrivan.bstage.browser.ui.circle

class CircleLiveHostAfterHealthCheck(val fragment: CircleLiveHostFragment) {
}
