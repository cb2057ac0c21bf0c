/*
 * A player or live error reported to the log server (CircleLogger): an event (name and kind) with its parameters,
 * sent as a custom action of the SPACE service, with the stage the user is on, to the current stage's log host.
 */
package com.elrivan.bstage.browser.logging

import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.log.LogHelpers
import com.elrivan.bstage.browser.network.log.SendData
import com.elrivan.bstage.browser.ui.circle.CircleActivity

class SendLiveHostErrorLog {
    private var name = ""
    private var event = ""
    private val params = LinkedHashMap<String, String>()

    /** The error's [name] (e.g. onPlayerError) and the [event] it is logged as. */
    fun setEvent(name: String, event: String): SendLiveHostErrorLog? {
        this.name = name
        this.event = event
        return this
    }

    /** Adds parameter [key] with [value]. */
    fun addParam(value: String, key: String): SendLiveHostErrorLog? {
        params[key] = value
        return this
    }

    fun send() {
        val logger = CircleLogger.getInstance()
        val data = LogHelpers.addCommonProps(SendData().setTypeCustomAction(event), name, "SPACE").addProps(params)
        CircleActivity.currentStageInfo?.let { stage ->
            data.from = LogHelpers.applyStageInfo(data, stage.stageInfo?.stageId ?: "", stage) ?: ""
            data.corporationId = stage.corporationId ?: ""
        }
        val host = Extension.formatUrl(6, CircleActivity.currentBookmark.url, false)
        LogHelpers.appendAndSend(LogHelpers.startLogUrl(logger, host, "/"), logger.logPath, logger, data)
    }
}
