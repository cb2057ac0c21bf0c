// Stand-in for the Sendbird Live SDK's handler types (the SDK is not served by any registry; the stand-in reaches no
// server). They are called on the main looper.
package com.sendbird.live.handler

import com.sendbird.android.user.User
import com.sendbird.webrtc.SendbirdException

interface InitResultHandler {
    fun onInitFailed(e: SendbirdException)
    fun onInitSucceed()
    fun onMigrationStarted()
}

fun interface AuthenticateHandler { fun onResult(user: User?, e: SendbirdException?) }
