/*
 * Contract for the component that owns the current Session and accepts a SessionHandler.
 * isFeedSession defaults to false when there is no session.
 */
package com.sendbird.android.internal.network.session

import com.sendbird.android.handler.SessionHandler
import com.sendbird.android.internal.eventdispatcher.EventListener
import com.sendbird.android.internal.main.SessionInterface

internal interface SessionManager : SessionInterface, EventListener {
    val session: Session?

    val isFeedSession: Boolean
        get() = session?.isFeedSession ?: false

    fun setSessionHandler(sessionHandler: SessionHandler)
}
