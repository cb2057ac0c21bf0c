/*
 * Revoked-session outcome; the manager then closes the session through its handlers.
 */
package com.sendbird.android.internal.network.session

import com.sendbird.android.exception.SendbirdException

data class SessionRevoked(val error: SendbirdException) : SessionRefreshResult()
