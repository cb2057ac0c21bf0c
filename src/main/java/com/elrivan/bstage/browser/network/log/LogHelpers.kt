/*
 * The steps of writing a log event: give it its target and the common properties, add the stage
 * it happened on, build the URL on the stage host and send it there.
 */
package com.elrivan.bstage.browser.network.log

import android.os.Build
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.elrivan.bstage.browser.util.AppState

object LogHelpers {

    /** Sets the event's target [to] in [service] and adds the device and screen properties. */
    fun addCommonProps(data: SendData, to: String, service: String): SendData =
        data.setTo(to).setService(service).addProps(
            mapOf(
                "platform" to "android",
                "osVersion" to Build.VERSION.RELEASE,
                "deviceModel" to Build.MODEL,
                "screen" to AppState.screenName
            )
        )

    /**
     * Adds the stage [stageId], its session and the stage's user to [data]'s properties, and gives
     * back where the user came from: the stage's host, or null when the page did not say.
     */
    fun applyStageInfo(data: SendData, stageId: String, stageInfo: WebStageInfo): String? {
        val stage = stageInfo.stageInfo
        data.addProps(
            mapOf(
                "stageId" to stageId,
                "bid" to stage?.bid,
                "sessionId" to stage?.sessionId,
                "userId" to stageInfo.user?.id
            )
        )
        return stage?.stageHost
    }

    /**
     * The start of a log URL: the stage [host] and [separator], e.g. "https://stage.example.com/".
     * Without a host, the sender's log server.
     */
    fun startLogUrl(sender: LogSender, host: String, separator: String): StringBuilder =
        if (host.isBlank()) StringBuilder(sender.baseUrl.trimEnd('/')).append('/')
        else StringBuilder(host.trimEnd('/')).append(separator)

    /** Appends [logPath] to [path] and sends [data] there through [sender]. */
    fun appendAndSend(path: StringBuilder, logPath: String, sender: LogSender, data: SendData) {
        sender.send(data, path.append(logPath).toString())
    }

    fun logMessage(label: String, value: String?, tag: String) {
        Extension.log(label + value, tag)
    }

    fun logValue(label: String, value: Int, tag: String) {
        Extension.log(label + value, tag)
    }
}
