/*
 * Initializes the Sendbird Live SDK and authenticates the user, passing each result to the
 * caller's failure or success callback. Unlike the chat variant, init runs directly, with no
 * disconnect or re-init check.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.sendbird.live.AuthenticateParams
import com.sendbird.live.InitParams
import com.sendbird.live.SendbirdLive
import com.sendbird.webrtc.internal.util.LogLevel

class CircleChatSBLiveViewModel : CircleChatViewModel() {
    override fun sendbirdChatInit(
        activity:CircleActivity,
        appId:String,
        userId:String,
        token:String,
        onFailure: () -> Unit,
        onSuccess: () -> Unit
    ) {
        val initParams = InitParams(appId, activity)
        initParams.setLogLevel(if (Extension.isVerbose()) LogLevel.VERBOSE else LogLevel.NONE)
        initParams.setForeground(true)
        // Logging level follows Extension.isVerbose(), and SendbirdLiveInitHandler turns the
        // result into onFailure or onSuccess.
        Extension.log("sendbird>>SendbirdLive.init")
        SendbirdLive.init(
            initParams, SendbirdLiveInitHandler(
                onFailure, onSuccess
            )
        )
    }

    override fun loadRoomInfo(
        userId:String,
        token:String,
        onFailure: () -> Unit,
        onConnect: () -> Unit
    ) {
        // A blank userId skips authentication and calls neither callback.
        if(userId.isBlank()) {
            return
        }
        val connectParams = AuthenticateParams(userId, token)
        SendbirdLive.authenticate(
            connectParams
        ) { _, e ->
            if (e != null) {
                onFailure.invoke()
            } else {
                onConnect.invoke()
            }
        }
    }
}
