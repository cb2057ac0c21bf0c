/*
 * Keeps the current chat session in step with connection events and drives its token refresh.
 * onEvent receives commands in order: an authenticating command loads a cached session and builds
 * a new SessionRefresher from the auth token, an authenticated command stores the server's session
 * key, a logout clears the session and saved keys, and an expired-session command starts a
 * refresh. The refresher reports back through onNewSession and onRefreshSessionTaskFinished, which
 * relay results to the internal handler and then to the user's SessionHandler. The session and
 * refresher fields are shared state, replaced together under the instance lock. setSessionHandler
 * should run before authentication, because the refresher only learns whether a handler existed
 * when it is created.
 */
package com.sendbird.android.internal.network.session

import com.sendbird.android.handler.SessionHandler
import com.sendbird.android.handler.SessionTokenRequester
import com.sendbird.android.internal.constant.Service
import com.sendbird.android.internal.eventdispatcher.EventListener
import com.sendbird.android.internal.handler.InternalSessionHandler
import com.sendbird.android.internal.handler.SessionRefresherHandler
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.commands.Command
import com.sendbird.android.internal.network.commands.internal.AuthApiFailedCommand
import com.sendbird.android.internal.network.commands.internal.AuthenticatedCommand
import com.sendbird.android.internal.network.commands.internal.AuthenticatingCommand
import com.sendbird.android.internal.network.commands.internal.ExternalDisconnectedCommand
import com.sendbird.android.internal.network.commands.internal.InternalDisconnectedCommand
import com.sendbird.android.internal.network.commands.internal.LogoutCommand
import com.sendbird.android.internal.network.commands.internal.ReconnectingCommand
import com.sendbird.android.internal.network.commands.ws.SessionExpiredCommand
import com.sendbird.android.internal.network.connection.LogoutReason
import com.sendbird.android.internal.utils.runOnThreadOption
import com.sendbird.android.internal.utils.LineTimeLogger
import java.util.concurrent.Future

internal class SessionManagerImpl(private val context: SendbirdContext) : SessionManager, EventListener,
    SessionRefresherHandler {

    /**
     * Null until the first AuthenticatingCommand, and replaced on each later one.
     */
    override var session: Session? = null

    var internalSessionHandler: InternalSessionHandler? = null

    private var sessionHandler: SessionHandler? = null

    private var sessionRefresher: SessionRefresher? = null

    private val sessionKeyPrefs: SessionKeyPrefs

    override val sessionKey: String?
        get() = session?.sessionKey

    /**
     * False whenever there is no session, since the null case falls back to false.
     */
    override val useWebSocket: Boolean
        get() = session?.services?.contains(Service.Chat) ?: false

    override val serviceList: List<Service>
        get() = session?.services ?: emptyList()

    /**
     * Reads the prefs held by the session rather than sessionKeyPrefs, so this is false when no
     * session exists, even if keys are saved.
     */
    override val hasSavedSessionKey: Boolean
        get() = session?.sessionKeyPrefs?.savedKey() != null

    init {
        LineTimeLogger.add("ssm1")
        // One prefs instance per manager, shared by every session it loads.
        sessionKeyPrefs = SessionKeyPrefs(context.applicationContext)
        LineTimeLogger.add("ssm2")
    }

    override fun setSessionHandler(sessionHandler: SessionHandler) {
        this.sessionHandler = sessionHandler
    }

    /**
     * Destroys the refresher before dropping it, so a replaced refresher can't keep running a task
     * for the old session.
     */
    @Synchronized
    private fun clearSession(interruptRefresher: Boolean) {
        Logger.d("clearSession(interruptRefresher=$interruptRefresher)")
        session = null
        sessionRefresher?.destroy(interruptRefresher)
        sessionRefresher = null
    }

    @Synchronized
    private fun createNewSession(command: AuthenticatingCommand) {
        Logger.d("createNewSession: ${command.userId}")
        // Passing true interrupts any refresh still running for the previous user before the new
        // one starts.
        clearSession(true)
        session = Session.loadFromCache(command.userId, sessionKeyPrefs)
        // The third argument captures whether a handler is set right now, so a handler set later
        // isn't reflected in this refresher.
        sessionRefresher = SessionRefresherImpl(
            context,
            command.authToken,
            sessionHandler != null,
            this@SessionManagerImpl
        )
    }

    private fun logoutSession(reason: LogoutReason) {
        Logger.d(">> SessionManagerImpl::logoutSession($reason)")
        // For SESSION_TOKEN_REVOKED the refresher is destroyed without interrupting; every other
        // reason interrupts it. Saved keys are wiped either way.
        clearSession(reason != LogoutReason.SESSION_TOKEN_REVOKED)
        sessionKeyPrefs.clearAll()
    }

    override fun fetchNewToken(sessionTokenRequester: SessionTokenRequester) {
        Logger.d("fetchNewToken")
        sessionHandler.runOnThreadOption {
            it.onSessionTokenRequired(sessionTokenRequester)
        }
    }

    override fun onEvent(command: Command, completionHandler: () -> Unit) {
        Logger.dev("onEvent(command: $command)")
        when (command) {
            is AuthenticatedCommand -> {
                Logger.dev("AuthenticationCommand ${command::class.java}")
                Logger.d("_____ connected session=${session != null}")
                // A command with no key returns from onEvent at once, so completionHandler below
                // is not reached.
                val sessionKey = command.sessionKey ?: return@onEvent
                // Has no effect if no session exists, for example when no AuthenticatingCommand
                // came first.
                session?.setSessionKey(SessionKeyInfo(sessionKey, command.services))
            }

            is AuthenticatingCommand -> {
                // create, or use cache, new session
                createNewSession(command)
            }

            is LogoutCommand -> {
                // clear session
                logoutSession(command.reason)
            }

            is AuthApiFailedCommand -> {
                // do nothing, create new session on AuthenticatingCommand
            }

            is ReconnectingCommand, ExternalDisconnectedCommand -> {
                // do nothing
            }

            is InternalDisconnectedCommand -> {
                // do nothing
            }

            // handle session expired
            is SessionExpiredCommand -> {
                // The command's reason is handed on as the refresher's error code.
                refreshSession(command.reason)
            }
        }
        // Runs after every command handled by the branches above, including the ones that do
        // nothing.
        completionHandler()
    }

    /**
     * Returns false when no session is present to take the refreshed key.
     */
    override fun onNewSession(sessionKeyInfo: SessionKeyInfo): Boolean =
        session?.setSessionKey(sessionKeyInfo) ?: false

    override fun onRefreshSessionTaskFinished(refreshResult: SessionRefreshResult) {
        Logger.d("onUpdateSessionTaskFinished: $refreshResult")
        when (refreshResult) {
            is SessionRefreshError -> {
                // The internal handler hears the error before the user's handler.
                internalSessionHandler?.onSessionError(refreshResult.error)
                sessionHandler.runOnThreadOption {
                    it.onSessionError(refreshResult.error)
                }
            }

            is SessionRefreshed -> {
                // Later refreshes stay silent; only the first notifies the handlers.
                if (refreshResult.firstRefresh) {
                    internalSessionHandler?.onSessionRefreshed()
                    sessionHandler.runOnThreadOption {
                        it.onSessionRefreshed()
                    }
                }
            }

            is SessionRevoked -> internalSessionHandler?.onSessionClosed {
                // The user's callback is passed to the internal handler, so it is skipped when
                // internalSessionHandler is null.
                sessionHandler.runOnThreadOption {
                    it.onSessionClosed()
                }
            }
        }
    }

    override fun refreshSession(errorCode: Int): Future<SessionRefreshResult>? {
        Logger.dev("refreshSession: $errorCode, session null: ${session == null}.")
        // Returns null when no refresher exists, that is before authentication or after a logout,
        // and stamps the request with the current time.
        return sessionRefresher?.submitRefreshTask(errorCode, System.currentTimeMillis())
    }

}
