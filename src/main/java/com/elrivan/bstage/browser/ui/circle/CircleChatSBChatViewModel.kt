/*
 * Sets up and connects the Sendbird Chat SDK for the circle chat. sendbirdChatInit builds the init
 * parameters and initializes the SDK, disconnecting first if it is already initialized.
 * loadRoomInfo connects the user and maps the outcome onto the failure or connect callback.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.sendbird.android.LogLevel
import com.sendbird.android.SendbirdChat
import com.sendbird.android.handler.ConnectHandler
import com.sendbird.android.handler.DisconnectHandler
import com.sendbird.android.params.InitParams

class CircleChatSBChatViewModel : CircleChatViewModel() {
    override fun sendbirdChatInit(
        activity:CircleActivity,
        appId:String,
        userId:String,
        token:String,
        onFailure: () -> Unit,
        onSuccess: () -> Unit
    ) {
        val initParams = InitParams(appId, activity, false)
        // Verbose SDK logging follows Extension.isVerbose(); otherwise SDK logging is off.
        initParams.setLogLevel(if (Extension.isVerbose()) LogLevel.VERBOSE else LogLevel.NONE)
        initParams.setForeground(true)

        // Init is wrapped so it can run either right away or from the disconnect callback. A
        // re-init therefore starts only after the earlier connection has closed.
        Runnable {
            SendbirdChat.init(
                initParams, SendbirdChatInitHandler(
                    onFailure, onSuccess
                )
            )
        }.also { runnable ->
            if (SendbirdChat.isInitialized()) {
                Extension.log("sendbird>>SendbirdChat.init reinit")
                SendbirdChat.disconnect(DisconnectHandler {
                    runnable.run()
                })
            } else {
                runnable.run()
            }
        }
    }

    override fun loadRoomInfo(
        userId:String,
        token:String,
        onFailure: () -> Unit,
        onConnect: () -> Unit
    ) {
        // A blank userId returns without calling either callback, so the caller gets no signal.
        if(userId.isBlank()) {
            return
        }
        SendbirdChat.connect(
            userId,
            token,
            ConnectHandler { _, e ->
                if (e != null) {
                    onFailure.invoke()
                } else {
                    onConnect.invoke()
                }
            }
        )
    }
}
