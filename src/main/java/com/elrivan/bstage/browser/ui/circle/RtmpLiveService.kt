package com.elrivan.bstage.browser.ui.circle

import com.sendbird.android.SendbirdChat
import com.sendbird.android.handler.ConnectHandler
import com.sendbird.android.params.InitParams

/** The live platform of RTMP rooms: Sendbird Chat carries the room while the stream goes out over RTMP. */
class RtmpLiveService : AskService {
    override fun connect(
        activity: CircleActivity,
        appId: String,
        userId: String,
        token: String,
        onInit: (Boolean) -> Unit,
        onConnect: (Boolean) -> Unit
    ) {
        SendbirdChat.init(
            InitParams(appId, activity.applicationContext, false),
            SendbirdChatInitHandler({ onInit(false) }) {
                onInit(true)
                SendbirdChat.connect(userId, token, ConnectHandler { _, e -> onConnect(e == null) })
            }
        )
    }
}
