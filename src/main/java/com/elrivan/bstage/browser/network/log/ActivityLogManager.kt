/*
 * Logs what users do with a circle's messages (file downloads of translated messages, confirmed
 * deletes, recorded videos opened from a circle's history), through the shared CircleLogger, to the stage host of the bookmark.
 */
package com.elrivan.bstage.browser.network.log

import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.data.LiveCirclesRoomDataItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo

class ActivityLogManager private constructor() : LogSender {

    override val baseUrl: String
        get() = CircleLogger.getInstance().baseUrl

    override val logPath: String
        get() = CircleLogger.getInstance().logPath

    override fun send(data: SendData, url: String) {
        CircleLogger.getInstance().send(data, url)
    }

    /** A message of [circle] was opened or downloaded in its translation; [host] is the stage host. */
    fun logTranslation(circle: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, host: String) {
        sendEvent(host, "TRANSLATION", "popStarChat", circle, stageInfo)
    }

    /** A message delete was asked for in [circle] (before the confirmation). */
    fun logCircleEvent(circle: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, host: String) {
        sendEvent(host, "DELETE_MESSAGE", "popChat", circle, stageInfo)
    }

    /** A recorded video of [circle]'s history was opened; [props] are added to the event. */
    fun sendCircleLog(host: String, stageInfo: WebStageInfo?, circle: LiveCirclesRoomDataItem, props: Map<String, Any?>?) {
        sendEvent(host, "HISTORY_VOD", "popHistory", null, stageInfo,
            mapOf("circleId" to circle.id, "creatorId" to circle.creator.id) + props.orEmpty())
    }

    private fun sendEvent(host: String, action: String, to: String, circle: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?,
                          props: Map<String, Any?> = emptyMap()) {
        val data = LogHelpers.addCommonProps(SendData().setTypeCustomAction(action), to, "SPACE")
        if (circle != null) {
            data.addProps(mapOf("roomId" to circle.id, "circleId" to circle.circleId, "creatorId" to circle.creatorId))
        }
        if (props.isNotEmpty()) data.addProps(props)
        if (stageInfo != null) {
            data.from = LogHelpers.applyStageInfo(data, stageInfo.stageInfo?.stageId ?: "", stageInfo) ?: ""
            data.corporationId = stageInfo.corporationId ?: ""
        }
        LogHelpers.appendAndSend(LogHelpers.startLogUrl(this, host, "/"), logPath, this, data)
    }

    companion object {
        private val instance = ActivityLogManager()

        @JvmStatic
        fun getInstance(): ActivityLogManager = instance
    }
}
