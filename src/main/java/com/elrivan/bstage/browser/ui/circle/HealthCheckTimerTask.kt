/*
 * Counts down a health check on a java.util.Timer thread. Each run adds step to the fragment's
 * elapsedMs and posts the countdown's refresh to the UI thread. Once elapsedMs reaches limitMs, it
 * stops and clears the fragment's timer, resets the counter and posts the end of the check with the
 * current health check type.
 */
package com.elrivan.bstage.browser.ui.circle

import java.util.TimerTask

class HealthCheckTimerTask(val fragment: CircleLiveHostFragment) : TimerTask() {

    override fun run() {
        // The counter advances even when the fragment is detached; only the UI work is skipped.
        // With step 1000 and limitMs 5000, the fifth run ends the check.
        fragment.elapsedMs += fragment.step
        if (!fragment.isAdded) return
        fragment.requireActivity().runOnUiThread { fragment.showCountdown() }
        if (fragment.elapsedMs >= fragment.limitMs) {
            // Cancelling from inside run lets this run finish but stops any later runs. Nulling
            // timer and zeroing elapsedMs leaves the fragment ready to start a new check.
            fragment.timer?.cancel()
            fragment.timer = null
            fragment.elapsedMs = 0
            val type = fragment.currentHealthCheckType()
            if (fragment.isAdded) {
                fragment.requireActivity().runOnUiThread { fragment.onHealthCheckDone(type) }
            }
        }
    }
}
