// Stand-in for the error type of the Sendbird WebRTC layer under Sendbird Live (not served by any registry; the
// stand-in reaches no server).
package com.sendbird.webrtc

open class SendbirdException(message: String?, val code: Int = 0) : Exception(message)
