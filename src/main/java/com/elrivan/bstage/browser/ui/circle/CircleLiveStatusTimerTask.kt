/*
 * Runs on a timer thread and refreshes the live host's status on each tick. When the host activity
 * is a CircleActivity, it picks the time of the last mode change and posts it to the UI thread. It
 * then reads the fragment's current health check type and acts on it: HEALTHY is handled directly
 * on this thread, while UNSTABLE and every other type post their UI step. The type is saved in
 * lastType at the end so the next tick can detect a change.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension.formatUrl
import com.elrivan.bstage.browser.common.Extension.log
import com.elrivan.bstage.browser.common.Extension.parseTime
import com.elrivan.bstage.browser.live.HealthCheckType
import com.elrivan.bstage.browser.network.log.ActivityLogManager
import com.elrivan.bstage.browser.network.log.LogHelpers
import com.elrivan.bstage.browser.network.log.SendData

import java.util.Date
import java.util.TimerTask

import com.elrivan.bstage.browser.logging.StageProps

class CircleLiveStatusTimerTask(val fragment: CircleLiveHostFragment) : TimerTask() {

    override fun run() {
        // requireActivity throws if the fragment is no longer attached, so a tick after detach
        // fails here.
        if (fragment.requireActivity() is CircleActivity) {
            val activity = fragment.requireActivity() as CircleActivity
            val lastModeChangedAt = activity.viewModel.lastModeChangedAt.value
            var modeChangedAt: Date? = null
            // The view model's string takes priority; the Firestore value is used only when that
            // string is null or empty.
            if (lastModeChangedAt.isNullOrEmpty()) {
                log("lastModeChangedAt2>>${activity.firestoreData?.lastModeChangedAt}")
                modeChangedAt = activity.firestoreData?.lastModeChangedAt
            } else {
                log("lastModeChangedAt1>>$lastModeChangedAt")
                // The parsed string is turned into a Date by setting its epoch milliseconds with
                // parseTime.
                modeChangedAt = Date()
                modeChangedAt?.time = parseTime(lastModeChangedAt)
            }
            // If neither source yields a time, nothing is posted.
            modeChangedAt?.let {
                fragment.requireActivity().runOnUiThread { fragment.showElapsed(it) }
            }
        }
        val type = fragment.currentHealthCheckType()
        when (type) {
            // handleHealthy runs on the timer thread, not through runOnUiThread.
            HealthCheckType.HEALTHY -> fragment.handleHealthy()
            HealthCheckType.UNSTABLE -> {
                // The event is logged only on the tick where the type changes to UNSTABLE.
                // Consecutive UNSTABLE ticks log once and then only repeat the UI update.
                if (fragment.lastType != type) {
                    val logManager = ActivityLogManager.getInstance()
                    // With no bookmark the URL is empty, and formatUrl works on that.
                    val url = CircleActivity.currentBookmark?.url ?: ""
                    val host = formatUrl(6, url, false)
                    val stageInfo = CircleActivity.currentStageInfo
                    val spaceId = fragment.currentSpaceId()
                    val sendData =
                        SendData().setTypeLoad().setTo("networkUnstableSection").setService("SPACE")
                            .addProps(StageProps(stageInfo, spaceId, 2))
                    // The from and corporationId fields are filled in only when stage info is
                    // available; otherwise the event is sent without them.
                    if (stageInfo != null) {
                        val from = LogHelpers.applyStageInfo(sendData, stageInfo.stageInfo.stageId ?: "", stageInfo)
                        sendData.setFrom(from ?: "")
                        sendData.setCorporationId(stageInfo.corporationId ?: "")
                    }
                    LogHelpers.appendAndSend(LogHelpers.startLogUrl(logManager, host, "/"), logManager.logPath, ActivityLogManager.getInstance(), sendData)
                }
                fragment.requireActivity().runOnUiThread { fragment.showUnstable() }
            }
            else -> {
                fragment.requireActivity().runOnUiThread { fragment.showDisconnected() }
            }
        }
        // This must stay after the when block, because the UNSTABLE branch compares against the
        // previous tick's value.
        fragment.lastType = type
    }
}
