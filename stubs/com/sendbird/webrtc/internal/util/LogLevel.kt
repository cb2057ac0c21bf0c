// Stand-in for the log level of the Sendbird WebRTC layer under Sendbird Live (not served by any registry; the
// stand-in reaches no server and logs nothing).
package com.sendbird.webrtc.internal.util

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, NONE }
