/*
 * Exposes session state: transport choice, current and saved session keys, and an asynchronous
 * refresh given an error code. A key counts as present only when non-null and non-empty.
 */
package com.sendbird.android.internal.main

import com.sendbird.android.internal.network.session.SessionRefreshResult
import java.util.concurrent.Future

internal interface SessionInterface {
    fun getUseWebSocket(): Boolean

    fun getSessionKey(): String?

    fun getHasSessionKey(): Boolean = !getSessionKey().isNullOrEmpty()

    fun getHasSavedSessionKey(): Boolean

    fun refreshSession(errorCode: Int): Future<SessionRefreshResult>
}
