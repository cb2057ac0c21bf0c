package com.elrivan.bstage.browser.ui.circle

import com.sendbird.live.AuthenticateParams
import com.sendbird.live.InitParams
import com.sendbird.live.SendbirdLive

/** The live platform of IVS rooms: Sendbird Live. */
class IvsLiveService : AskService {
    override fun connect(
        activity: CircleActivity,
        appId: String,
        userId: String,
        token: String,
        onInit: (Boolean) -> Unit,
        onConnect: (Boolean) -> Unit
    ) {
        SendbirdLive.init(
            InitParams(appId, activity.applicationContext),
            SendbirdLiveInitHandler({ onInit(false) }) {
                onInit(true)
                SendbirdLive.authenticate(AuthenticateParams(userId, token)) { _, e -> onConnect(e == null) }
            }
        )
    }
}
