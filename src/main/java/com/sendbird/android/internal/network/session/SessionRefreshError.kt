/*
 * Failed refresh outcome, carrying the SendbirdException passed to the session handlers.
 */
package com.sendbird.android.internal.network.session

import com.sendbird.android.exception.SendbirdException

data class SessionRefreshError(val error: SendbirdException) : SessionRefreshResult()
