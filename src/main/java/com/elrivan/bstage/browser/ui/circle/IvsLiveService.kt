/*
 * Connects an IVS room in two stages through the activity's CircleChatSBLiveViewModel: chat init
 * first, then the room info load, which starts only after init succeeds.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.lifecycle.ViewModelProvider

/** The live platform of IVS rooms: Sendbird Live, through the screen's CircleChatSBLiveViewModel. */
class IvsLiveService : AskService {
    override fun connect(
        activity: CircleActivity,
        appId: String,
        userId: String,
        token: String,
        onInit: (Boolean) -> Unit,
        onConnect: (Boolean) -> Unit
    ) {
        // Scoped to the activity, so this is the screen's own view model instance.
        val liveViewModel = ViewModelProvider(activity)[CircleChatSBLiveViewModel::class.java]
        // The failure path reports only onInit(false), and onConnect is never reached from it.
        liveViewModel.sendbirdChatInit(activity, appId, userId, token, { onInit(false) }) {
            onInit(true)
            liveViewModel.loadRoomInfo(userId, token, { onConnect(false) }) { onConnect(true) }
        }
    }
}
