/*
 * Maps the Live SDK's init result, reported through its own handler and exception types, onto two
 * plain callbacks. Each outcome is logged, the exception detail is dropped, and migration start
 * does nothing.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.sendbird.live.handler.InitResultHandler
import com.sendbird.webrtc.SendbirdException

class SendbirdLiveInitHandler(
    private val onFailure: () -> Unit,
    private val onSuccess: () -> Unit): InitResultHandler {
    override fun onInitFailed(e: SendbirdException) {
        Extension.log("sendbird>>SendbirdLive.init.onInitFailed")
        onFailure.invoke()
    }

    override fun onInitSucceed() {
        Extension.log("sendbird>>SendbirdLive.init.onInitSucceed")
        onSuccess.invoke()
    }

    override fun onMigrationStarted() {

    }
}
