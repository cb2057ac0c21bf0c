package com.elrivan.bstage.browser.logging

import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.log.ActivityLogManager
import com.elrivan.bstage.browser.network.log.LogHelpers
import com.elrivan.bstage.browser.network.log.SendData
import com.elrivan.bstage.browser.ui.circle.CircleActivity

/**
 * An error report of a live or a video (e.g. a player error): the event [setEvent] names, with the parameters that
 * [addParam] adds, sent as a custom action through the log plumbing to the stage host of the current bookmark, with
 * the current stage.
 */
class SendLiveHostErrorLog {
    private val data = SendData()
    private val params = LinkedHashMap<String, String>()

    /** The error [event] (the custom action), reported to [to]. */
    fun setEvent(event: String, to: String): SendLiveHostErrorLog? {
        LogHelpers.addCommonProps(data.setTypeCustomAction(event), to, "SPACE")
        return this
    }

    /** The parameter [key] with [value]. */
    fun addParam(value: String, key: String): SendLiveHostErrorLog? {
        params[key] = value
        return this
    }

    fun send() {
        val sender = ActivityLogManager.getInstance()
        data.addProps(params)
        CircleActivity.currentStageInfo?.let {
            data.from = LogHelpers.applyStageInfo(data, it.stageInfo?.stageId ?: "", it) ?: ""
            data.corporationId = it.corporationId ?: ""
        }
        val host = Extension.formatUrl(6, CircleActivity.currentBookmark.url, false)
        LogHelpers.appendAndSend(LogHelpers.startLogUrl(sender, host, "/"), sender.logPath, sender, data)
    }
}
