// Stand-in for the Sendbird Chat SDK's error (the SDK is not served by any registry; the stand-in reaches no server).
// The codes are the ones the in-memory store standin.SendbirdServer answers with.
package com.sendbird.android.exception

class SendbirdException(message: String?, val code: Int = 0) : Exception(message) {
    companion object {
        const val ERR_INVALID_PARAMETER = 400111
        const val ERR_NOT_FOUND = 400201
        const val ERR_INVALID_TOKEN = 400302
        const val ERR_NOT_INITIALIZED = 800100
        const val ERR_CONNECTION_REQUIRED = 800101
        const val ERR_INVALID_INITIALIZATION = 800102
        const val ERR_USER_MUTED = 900041
        const val ERR_NOT_A_PARTICIPANT = 900050
        const val ERR_USER_BANNED = 900100

        /** Whether [code] says the user's token is no longer accepted (it is not the one registered). */
        fun isTokenRevokeError(code: Int): Boolean = code == ERR_INVALID_TOKEN
    }
}
