/*
 * Sends the circle screens' log events (room entry, chat, emoticons, live, picture-in-picture, exit)
 * as JSON over HTTP, off the main thread. An event about a stage page goes to that stage's host
 * (the url argument, see Extension.formatUrl); the others, and all when no host is known, go to
 * the log server of the string resource log_base_url. Failures are logged and dropped.
 */
package com.elrivan.bstage.browser.logging

import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.log.LogHelpers
import com.elrivan.bstage.browser.network.log.LogSender
import com.elrivan.bstage.browser.network.log.SendData
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.elrivan.bstage.browser.util.AppState
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class CircleLogger : LogSender {

    override val baseUrl: String
        get() = AppState.appContext?.getString(R.string.log_base_url) ?: ""

    override val logPath: String = LOG_PATH

    /** The stage the web page said it shows (login), added to every event while set. */
    private var stageId: String? = null
    private var stageTitle: String? = null

    fun setStage(stageId: String, title: String) {
        this.stageId = stageId
        this.stageTitle = title
    }

    override fun send(data: SendData, url: String) {
        val target = url.toHttpUrlOrNull()
        if (target == null) {
            Extension.log("log not sent, no log host: \"$url\"", TAG)
            return
        }
        stageId?.let { data.addProps(mapOf("stageId" to it, "stageTitle" to stageTitle)) }
        val request = Request.Builder()
            .url(target)
            .post(data.toJson().toRequestBody(JSON))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Extension.log("log to $target failed: $e", TAG)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) Extension.log("log to $target: HTTP ${it.code}", TAG)
                }
            }
        })
    }

    fun logLiveStart(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, url: String, mode: String, deviceType: String) {
        sendEvent(url, "LIVE_START", "popLive", roomInfo, stageInfo, mapOf("mode" to mode, "deviceType" to deviceType))
    }

    /** The chat panel opened or closed ([action] "open" / "close"). */
    fun logChatAction(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, url: String, action: String, isChatMode: Boolean) {
        sendEvent(url, "CHAT_" + action.uppercase(), "popChat", roomInfo, stageInfo, mapOf("chatMode" to isChatMode))
    }

    fun sendExitLog(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, url: String, screenName: String) {
        sendEvent(url, "EXIT", "popExit", roomInfo, stageInfo, mapOf("screenName" to screenName))
    }

    fun sendModeLog(roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, url: String, mode: String, isLive: Boolean) {
        sendEvent(url, "MODE_CHANGE", "popMode", roomInfo, stageInfo, mapOf("mode" to mode, "live" to isLive))
    }

    /** A viewer entered a room; [hostInfo] is the room whose creator hosts it. */
    fun logRoomEntry(url: String, roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, hostInfo: CircleRoomInfoResponseData?) {
        sendEvent(url, "ENTER_ROOM", "pop", roomInfo, stageInfo, mapOf("hostId" to hostInfo?.creator?.id, "hostName" to hostInfo?.creator?.nickname))
    }

    /** A room opened from the stage's own chat (chat mode 1). */
    fun logStageEntry(url: String, roomInfo: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?) {
        sendEvent(url, "ENTER_STAGE", "pop", roomInfo, stageInfo, emptyMap())
    }

    fun logSendEmoticon(
        roomData: CircleRoomInfoResponseData?,
        stageInfo: WebStageInfo?,
        bookMarkUrl: String,
        emoticonId: String,
        setId: String,
        isTabletMode: Boolean,
        isFullScreen: Boolean
    ) {
        sendEvent(
            bookMarkUrl, "SEND_EMOTICON", "popChatInput", roomData, stageInfo,
            mapOf("emoticonId" to emoticonId, "setId" to setId, "tablet" to isTabletMode, "fullScreen" to isFullScreen)
        )
    }

    fun logSendMessage(
        roomData: CircleRoomInfoResponseData?,
        stageInfo: WebStageInfo?,
        bookMarkUrl: String,
        isTabletMode: Boolean,
        isFullScreen: Boolean
    ) {
        sendEvent(
            bookMarkUrl, "SEND_MESSAGE", "popChatInput", roomData, stageInfo,
            mapOf("tablet" to isTabletMode, "fullScreen" to isFullScreen)
        )
    }

    /** A back press left the room; [target] names what was pressed. */
    fun logBackPress(roomData: CircleRoomInfoResponseData?, stageInfo: WebStageInfo?, bookmarkUrl: String, target: String) {
        sendEvent(bookmarkUrl, "BACK", target, roomData, stageInfo, emptyMap())
    }

    /** The first chat message of a visit, in [mode] (a CircleType). */
    fun first(circleId: String, stageInfo: WebStageInfo?, mode: Enum<*>?, isRtmp: Boolean, isPrivateMessage: Boolean) {
        sendEvent(
            "", "FIRST_CHAT", "popChat", null, stageInfo,
            mapOf("roomId" to circleId, "mode" to mode?.name, "rtmp" to isRtmp, "privateMessage" to isPrivateMessage)
        )
    }

    /** A chat message was created while the video at [url] was shown, in [mode] (a CircleType). */
    fun Create(circleId: String, url: String?, stageInfo: WebStageInfo?, mode: Enum<*>?, isRtmp: Boolean, isPrivateMessage: Boolean) {
        sendEvent(
            "", "CHAT_CREATE", "popChat", null, stageInfo,
            mapOf("roomId" to circleId, "videoUrl" to url, "mode" to mode?.name, "rtmp" to isRtmp, "privateMessage" to isPrivateMessage)
        )
    }

    /** The room went into ([isPip]) or out of picture-in-picture. */
    fun logPipMode(circleId: String, stageInfo: WebStageInfo?, url: String, isPip: Boolean) {
        sendEvent(url, "PIP_MODE", "popPip", null, stageInfo, mapOf("roomId" to circleId, "pip" to isPip))
    }

    /**
     * One custom-action event in the SPACE service: the room's ids, the stage (from and corporation
     * when known) and [extra], sent to [host] + [logPath].
     */
    private fun sendEvent(
        host: String,
        action: String,
        to: String,
        roomInfo: CircleRoomInfoResponseData?,
        stageInfo: WebStageInfo?,
        extra: Map<String, Any?>
    ) {
        val data = LogHelpers.addCommonProps(SendData().setTypeCustomAction(action), to, SERVICE)
        if (roomInfo != null) {
            data.addProps(mapOf("roomId" to roomInfo.id, "circleId" to roomInfo.circleId, "creatorId" to roomInfo.creatorId))
        }
        data.addProps(extra)
        if (stageInfo != null) {
            data.from = LogHelpers.applyStageInfo(data, stageInfo.stageInfo?.stageId ?: "", stageInfo) ?: ""
            data.corporationId = stageInfo.corporationId ?: ""
        }
        LogHelpers.appendAndSend(LogHelpers.startLogUrl(this, host, "/"), logPath, this, data)
    }

    companion object {
        /** The events' path on the log host. */
        const val LOG_PATH = "svc/log/v1/events"
        private const val SERVICE = "SPACE"
        private const val TAG = "CircleLogger"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** One client for all loggers: OkHttp's own threads run the calls. */
        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()

        /** The shared logger; callers may replace it. */
        @JvmField
        var instance = CircleLogger()

        @JvmStatic
        fun getInstance(): CircleLogger = instance
    }
}
