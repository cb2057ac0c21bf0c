/*
 * Reports whether an exception's code is a token-revoke error or exactly 400302.
 */
package com.sendbird.android.exception

internal fun SendbirdException.isClearUserDataErrorCode(): Boolean {
    return SendbirdException.isTokenRevokeError(code) || code == 400302
}
