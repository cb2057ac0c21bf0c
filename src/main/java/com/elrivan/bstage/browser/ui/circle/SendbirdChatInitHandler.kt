/*
 * Maps the Chat SDK's init result onto two plain callbacks, logging each outcome. The exception
 * detail is dropped, and migration start does nothing.
 */
package com.elrivan.bstage.browser.ui.circle

import com.elrivan.bstage.browser.common.Extension
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.InitResultHandler

class SendbirdChatInitHandler(private val onFailure: () -> Unit, private val onSuccess: () -> Unit):
    InitResultHandler {
    override fun onInitFailed(e: SendbirdException) {
        Extension.log("sendbird>>SendbirdChat.init.onInitFailed")
        onFailure.invoke()
    }

    override fun onInitSucceed() {
        Extension.log("sendbird>>SendbirdChat.init.onInitSucceed")
        onSuccess.invoke()
    }

    override fun onMigrationStarted() {

    }
}
