// Stand-in for the Sendbird Chat SDK's users (the SDK is not served by any registry; the stand-in reaches no server).
// A user is a copy of one user registered in the in-memory store standin.SendbirdServer.
package com.sendbird.android.user

open class User(
    val userId: String,
    val nickname: String = "",
    val profileUrl: String = "",
    val metaData: Map<String, String> = emptyMap(),
) {
    override fun toString() = "${javaClass.simpleName}(userId=$userId, nickname=$nickname)"
}

/** A muted or banned user. */
class RestrictedUser(userId: String, nickname: String = "", profileUrl: String = "",
                     metaData: Map<String, String> = emptyMap()) : User(userId, nickname, profileUrl, metaData)
