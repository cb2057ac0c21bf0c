package com.elrivan.bstage.browser.ui.circle

/**
 * Readies a hosting CircleActivity's live platform before its broadcast: initializes the Sendbird SDK with the
 * room's app id, then authenticates the host. IvsLiveService (IVS rooms) goes through Sendbird Live,
 * RtmpLiveService through Sendbird Chat. The camera broadcast is the host's live screen's (CircleLiveHostFragment).
 */
interface AskService {
    /**
     * onInit gets whether the SDK initialized; after a good init, onConnect gets whether userId authenticated
     * with token. Both are called on the main thread.
     */
    fun connect(
        activity: CircleActivity,
        appId: String,
        userId: String,
        token: String,
        onInit: (Boolean) -> Unit,
        onConnect: (Boolean) -> Unit
    )
}
