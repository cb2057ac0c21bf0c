/*
 * Applies the isMuted flag from a mute-info query to a still-attached fragment. The timing values
 * and any error are not read.
 */
package com.elrivan.bstage.browser.ui.circle

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.MyMutedInfoHandler

class MyMutedInfoCallback(private val fragment: CircleChatFragment) : MyMutedInfoHandler {

    override fun onResult(
        isMuted: Boolean, channelUrl: String?, startAt: Long, endAt: Long, remaining: Long,
        e: SendbirdException?
    ) {
        if (!fragment.isAdded) return

        fragment.setMuted(isMuted)
    }
}
