/*
 * Runs session refreshes for the SDK on a single background thread, one task at a time, and
 * returns each outcome as a SessionRefreshResult. A refresh fetches a new session token from the
 * app through the handler when the token has expired, then gets a new session key over the open
 * websocket (LOGI) or over HTTP. The new key goes back to the handler, and the success time is
 * stored in lastRefreshedTs. Because tasks run in order, a task queued before an earlier refresh
 * succeeded sees the newer timestamp and returns without a network call. destroy clears the
 * handler and stops the executor, so a task still running gets no new session applied.
 */
package com.sendbird.android.internal.network.session

import com.sendbird.android.exception.SendbirdConnectionRequiredException
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.constant.Service
import com.sendbird.android.internal.handler.SessionRefresherHandler
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.commands.api.connection.RefreshSessionKeyRequest
import com.sendbird.android.internal.network.commands.ws.LogiCommand
import com.sendbird.android.internal.network.commands.ws.LogiEventCommand
import com.sendbird.android.internal.network.commands.ws.ReceiveSBCommand
import com.sendbird.android.internal.utils.NamedExecutors
import com.sendbird.android.internal.utils.Response
import com.sendbird.android.internal.utils.TimeoutException
import com.sendbird.android.internal.utils.TimeoutLock
import com.sendbird.android.internal.utils.shutdownAndAwait
import com.sendbird.android.internal.utils.shutdownNowAndAwait
import com.sendbird.android.internal.utils.submitIfEnabled
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.handler.SessionTokenRequester

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

/**
 * authToken is var because a token fetched from the app replaces it, and later LOGI and API
 * requests then use the new value.
 */
internal class SessionRefresherImpl(
    private val context: SendbirdContext,
    private var authToken: String? = null,
    private val expiringSession: Boolean,
    private var sessionRefresherHandler: SessionRefresherHandler?
) : SessionRefresher {

    /**
     * Single threaded task queue for refresh session tasks.
     */
    private val sessionTaskExecutor = NamedExecutors.newCancelableSingleThreadExecutor("sr_stq")

    /**
     * time stamp of the last successful response from update session key request
     * Atomic
     */
    private val lastRefreshedTs = AtomicLong(0)

    /**
     * Destroy instance
     *
     * Atomic
     *
     * @param interruptRunning
     * If `true`, queued tasks are cancelled with interruption and the executor is shut down immediately.
     *
     */
    override fun destroy(interruptRunning: Boolean) {
        Logger.d("destroy session refresher($interruptRunning)")
        // The handler is cleared before the executor is cancelled, so a task that is still running
        // finds no handler and cannot apply a new session or report its result.
        sessionRefresherHandler = null

        // Queued tasks are cancelled first, then the executor is shut down and awaited. With
        // interruptRunning true, shutdownNow is also used to interrupt the running task.
        sessionTaskExecutor.cancelAll(interruptRunning)
        if (interruptRunning) {
            sessionTaskExecutor.shutdownNowAndAwait()
        } else {
            sessionTaskExecutor.shutdownAndAwait()
        }
    }

    @Synchronized
    override fun submitRefreshTask(code: Int, requestTs: Long): Future<SessionRefreshResult> {
        Logger.d("submitRefreshTask. code: $code, requestTs: $requestTs")
        // Each task keeps the timestamp of the request that caused it, and refresh() uses it to
        // skip work that an earlier task has already done.
        return sessionTaskExecutor.submitIfEnabled(RefreshSessionTask(code, requestTs))
    }

    override fun toString(): String {
        // Only reports whether a token is present, so the token value never appears in logs.
        return "SessionRefresher(hasAuthToken=${authToken.isNullOrEmpty().not()}, expiringSession=${expiringSession}, lastRefreshedTs=$lastRefreshedTs)"
    }

    /**
     * Inner class of [SessionRefresher]. Parent [SessionRefresher] instance should be referred for internal resources.
     */
    inner class RefreshSessionTask(
        private var expirationCode: Int,
        private val requestTs: Long
    ) : Callable<SessionRefreshResult> {

        override fun call(): SessionRefreshResult {
            Logger.d("update job start")
            // Runs on the executor thread and blocks until the token fetch and the key request
            // finish or fail.
            val refreshResult = refresh()
            Logger.d("refresh session result: $refreshResult, queued count: ${sessionTaskExecutor.count()}")
            // Skipped once destroy has cleared the handler, but the result is still returned
            // through the Future.
            sessionRefresherHandler?.onRefreshSessionTaskFinished(refreshResult)

            return refreshResult
        }

        /**
         * Local variables to check session expiration. Either true is valid to run.
         *
         * Executor
         */
        private val keyExpired: Boolean
            get() = expirationCode == KEY_EXPIRED_CODE
        /**
         * Both flags come from expirationCode, which refresh() changes as it goes, so the same
         * iteration can move from the token branch into the key branch.
         */
        private val tokenExpired: Boolean
            get() = expirationCode == TOKEN_EXPIRED_CODE
        private val isExpired: Boolean
            get() = keyExpired || tokenExpired

        /**
         * Do update session job. Blocking.
         *
         * Executor
         */
        private fun refresh(): SessionRefreshResult {
            // A revoke code ends the task at once with no retry. 400300 and 400301 get their own
            // messages, and every other revoke code gets the generic one.
            if (SendbirdException.isTokenRevokeError(expirationCode)) {
                Logger.d("Revoked error code. $expirationCode")
                val reason = when (expirationCode) {
                    400300 -> "User has been deactivated"
                    400301 -> "User is not found"
                    else -> "Session token has been revoked"
                }
                return SessionRevoked(SendbirdException(reason, expirationCode))
            }

            // Example: a task with requestTs 1000 after a success at 1500 returns
            // SessionRefreshed(false), because the key it was queued for has already been
            // replaced.
            if (requestTs < lastRefreshedTs.get()) {
                Logger.d("already refreshed.")
                return SessionRefreshed(false)
            }
            // With no token, only a key refresh is possible, so the code is forced to the
            // key-expired case and the token fetch is skipped.
            if (authToken.isNullOrEmpty()) {
                Logger.d("guest login.")
                expirationCode = KEY_EXPIRED_CODE
            }
            var tokenRefreshed = false
            var retryCount = 0
            // The post-increment lets the body run at most MAX_RETRIES times. When the attempts
            // run out, retryCount ends at 4, which the check after the loop relies on.
            while (retryCount++ < MAX_RETRIES) {
                Logger.d("retryCount : $retryCount,  tokenExpired : $tokenExpired, keyExpired : $keyExpired")

                if (tokenExpired) {
                    try {
                        val newToken: String? = fetchTokenFromApp()
                        if (newToken == null) {
                            Logger.i("App declined to refresh the session")
                            // A null token from the app, whether from onSuccess(null) or
                            // otherwise, is treated as a revoke and not as a retryable error.
                            return SessionRevoked(SendbirdException("App declined to refresh the session", 800500))
                        }
                        authToken = newToken
                        // Switching to the key-expired code makes the same iteration go on at once
                        // to request a session key with the new token.
                        expirationCode = KEY_EXPIRED_CODE
                        tokenRefreshed = true
                        Logger.i("token refresh done")
                    } catch (e: SendbirdException) {
                        Logger.d("fetch token exception: $e")
                        return SessionRefreshError(e)
                    }
                }

                if (keyExpired) {
                    try {
                        val newSession = tryRefreshSessionKey() // blocking call
                        Logger.d("refresh done: $newSession")
                        // False when the key request returned no key, when the handler is gone, or
                        // when the handler rejects the session.
                        val done = newSession?.let { sessionRefresherHandler?.onNewSession(it) } ?: false
                        if (done) {
                            // setRefreshed zeroes expirationCode, so isExpired is false and the
                            // success path skips the max-retry error.
                            setRefreshed()
                        } else {
                            Logger.d("Session refreshed without exception, but failed to refresh with the new key. (Failed to get key or services are empty.)")
                            return SessionRefreshError(SendbirdException("Session refreshed without exception, but failed to refresh with the new key. (Failed to get key or services are empty.)", 800502))
                        }
                    } catch (e: SendbirdException) {
                        Logger.dev("refresh exception: $e")
                        when {
                            SendbirdException.isSessionExpirationError(e.code) -> {
                                expirationCode = e.code
                                // If the server still reports an expired token right after the app
                                // gave a new one, retrying would loop on a bad token, so the task
                                // fails at once.
                                if (tokenRefreshed && tokenExpired) {
                                    Logger.d("Invalid token passed on from SessionHandler.onSessionTokenRequired().")
                                    return SessionRefreshError(
                                        SendbirdException(
                                            "Invalid token passed on from SessionHandler.onSessionTokenRequired().",
                                            800502
                                        )
                                    )
                                }
                            }
                            SendbirdException.isTokenRevokeError(e.code) -> {
                                Logger.d("Invalid token passed on from SessionHandler.onSessionTokenRequired().")
                                return SessionRevoked(e)
                            }
                            else -> {}
                        }
                        // An expiration error updates the code that decides the next attempt's
                        // branch. Any other error keeps the current code and simply retries.
                        continue
                    }
                } else {
                    continue
                }
                // Reached only after a key refresh succeeded.
                break
            }
            // Example: three failed key attempts leave retryCount at 4 with the key-expired code
            // still set, so the task returns this error.
            if (retryCount >= MAX_RETRIES && isExpired) {
                Logger.d("Max retry for updating session key has exceeded.")
                return SessionRefreshError(SendbirdException("Max retry for updating session key has exceeded.", 800502))
            }

            return SessionRefreshed(true)
        }

        private fun fetchTokenFromApp(): String? {
            // The app answers through the callback on some other thread, so this thread blocks on
            // the lock until a callback releases it or the timeout passes.
            val lock = TimeoutLock("au-ft", context.options.sessionTokenRefreshTimeoutSec)
            var isSuccess = false
            var newToken: String? = null
            Logger.d("request for new token")
            // If the handler is null here, no request reaches the app and nothing releases the
            // lock.
            sessionRefresherHandler?.fetchNewToken(object : SessionTokenRequester {
                override fun onFail() {
                    Logger.d("Failed to retrieve session token")
                    isSuccess = false
                    lock.release()
                }

                override fun onSuccess(authToken: String?) {
                    Logger.d("Session token retrieved")
                    Logger.internalLog("new session token : $authToken")
                    isSuccess = true
                    newToken = authToken
                    lock.release()
                }
            })
            try {
                Logger.d("waiting for new token")
                lock.await()
            } catch (e: TimeoutException) {
                // A timeout becomes 800500, the same code used when the app fails or declines,
                // while any other wait failure becomes 800502.
                throw SendbirdException("Timeout on getting new token.", 800500)
            } catch (e: Exception) {
                throw SendbirdException("Interrupted on getting new token.", 800502)
            } finally {
                // Shut down in finally so the lock is cleaned up whether the wait ends by release,
                // timeout or exception.
                lock.shutdown()
            }
            Logger.d("fetch token success : $isSuccess")
            Logger.internalLog("token : $newToken")
            // Checked after the wait, because isSuccess is only set inside the callback.
            if (!isSuccess) {
                throw SendbirdException("Failed to get access token.", 800500)
            }
            return newToken
        }

        /**
         * Try updating session key via LOGI or API. HTTP call is blocking.
         * @throws SendbirdException
         *
         * Executor
         */
        private fun tryRefreshSessionKey(): SessionKeyInfo? {
            // Uses LOGI when the websocket is connected, otherwise the HTTP API.
            return if (context.isWebSocketConnected.get().also { Logger.d("connected : $it") }) {
                try {
                    refreshSessionKeyByLOGI()
                } catch (e: SendbirdException) {
                    // Session-related errors are passed to refresh() so it can react to expiry or
                    // revoke codes. Other LOGI failures, such as a timeout, fall back to the HTTP
                    // API.
                    if (SendbirdException.isSessionRelatedError(e.code)) {
                        throw e
                    }
                    Logger.d("refreshed by LOGI exception : ${Logger.getStackTraceString(e)}")
                    refreshSessionKeyByApi()
                }
            } else {
                refreshSessionKeyByApi()
            }

        }

        private fun refreshSessionKeyByApi(): SessionKeyInfo? {
            try {
                Logger.d("refreshing by api")
                // Without a current user the request cannot be built, so this fails before
                // anything is sent.
                val user = context.currentUser ?: throw SendbirdConnectionRequiredException("currentUser is not set when trying to refresh the session.")
                // A null handler means destroy has run, and the list of services to request comes
                // only from the handler.
                val services = sessionRefresherHandler?.serviceList
                    ?: throw SendbirdException("Session refresher has been destroyed.(user logged out)", 800502)

                val apiRequest = RefreshSessionKeyRequest(context.appId, authToken, services, expiringSession, user)

                // Sent on the calling executor thread, so the task waits here for the HTTP
                // response.
                return when (val response = context.requestQueue.sendOnCurrentThread(apiRequest)) {
                    is Response.Failure -> {
                        Logger.d("refresh sessionKey by API failed : $response")
                        throw response.e
                    }
                    is Response.Success -> {
                        Logger.d("refresh sessionKey by API succeeded")
                        Logger.internalLog("refresh sessionKey by API succeeded : ${response.value}")
                        // A response without a key gives null, which refresh() turns into a
                        // SessionRefreshError.
                        val newKey = response.value.optString("key") ?: return null
                        SessionKeyInfo(
                            sessionKey = newKey,
                            services = response.value.optArray("services")
                                ?.mapNotNull { element ->
                                    try {
                                        // Elements that are not strings are dropped. JsonNull
                                        // entries are dropped without a log, and other unexpected
                                        // values are logged before being dropped.
                                        element.asString
                                    } catch (e: Exception) {
                                        if (element !is JsonNull) {
                                            Logger.dev("Json parse expected : String, actual: $element")
                                        }
                                        null
                                    }
                                }
                                .orEmpty()
                                .mapNotNull { Service.from(it) }
                        )
                    }
                }
            } catch (e: Exception) {
                // Errors other than SendbirdException are wrapped with code 800502 and their
                // message, so callers only have to catch SendbirdException.
                throw when (e) {
                    is SendbirdException -> e
                    else -> SendbirdException(e.message, 800502)
                }
            }
        }

        private fun refreshSessionKeyByLOGI(): SessionKeyInfo? {
            // send session key update request and wait for result.
            val logiCommand = LogiCommand(loginToken = authToken, isExpiringSession = expiringSession)
            Logger.d("logiCommand : $logiCommand")

            var logiResponse: ReceiveSBCommand? = null
            val lock = TimeoutLock("sr-rskbl", context.options.wsResponseTimeoutSec)
            // The callback saves only a successful reply. A failed send leaves logiResponse null,
            // which ends below as the no-response error.
            context.requestQueue.send(true, logiCommand) {
                if (it is Response.Success) {
                    logiResponse = it.value
                }
                lock.release()
            }
            try {
                // Blocks the executor thread for up to wsResponseTimeoutSec waiting for the
                // callback.
                lock.await()
            } catch (timeout: TimeoutException) {
                throw SendbirdException("Timed out on receiving new session key.", 800502)
            } catch (e: InterruptedException) {
                throw SendbirdException("Interrupted on receiving new session key.", 800502)
            } finally {
                lock.shutdown()
            }
            Logger.d("logiResponse : $logiResponse")
            // The safe cast turns any reply that is not a LogiEventCommand into null, so it takes
            // the no-response branch.
            return when (val resp = logiResponse as? LogiEventCommand) {
                is LogiEventCommand.Succeeded -> {
                    val loginInfo = resp.loginInfo
                    val newKey = loginInfo.newKey
                    if (newKey == null) {
                        // A successful LOGI reply without a key gives null, the same as the API
                        // path, and refresh() turns it into an error.
                        null
                    } else {
                        SessionKeyInfo(newKey, loginInfo.services.toList())
                    }
                }
                is LogiEventCommand.Failed -> {
                    Logger.d("received error in LOGI response. ${resp.exception}")
                    // The server's exception is rethrown unchanged, so tryRefreshSessionKey can
                    // check its code before falling back to the API.
                    throw resp.exception
                }
                null -> throw SendbirdException("Didn't receive any response on session key.", 800502)
            }
        }

        /**
         * Set last refreshed ts
         *
         * Executor
         */
        private fun setRefreshed() {
            // Zeroing the code clears both expiry flags.
            expirationCode = 0
            // Stores the wall-clock time of this success, against which later tasks compare their
            // requestTs to skip redundant refreshes.
            lastRefreshedTs.set(System.currentTimeMillis())
            Logger.i("refreshed on : ${lastRefreshedTs.get()}")
        }
    }

    companion object {
        /**
         * The limit on attempts inside one refresh() call. Each attempt may include both a token
         * fetch and a key request.
         */
        private const val MAX_RETRIES = 3
        private const val KEY_EXPIRED_CODE = 400309
        private const val TOKEN_EXPIRED_CODE = 400302
    }
}
