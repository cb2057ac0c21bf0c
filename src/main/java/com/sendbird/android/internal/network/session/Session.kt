/*
 * Holds one user's session key info, with properties derived from it. setSessionKey is
 * synchronized, so its weight check and replacement happen together; each accepted key is also
 * saved to sessionKeyPrefs. loadFromCache rebuilds a Session from what that store returns for the
 * user.
 */
package com.sendbird.android.internal.network.session

import com.sendbird.android.internal.constant.Service
import com.sendbird.android.internal.log.Logger

@PublishedApi
internal data class Session(
    private val userId: String,
    private var sessionKeyInfo: SessionKeyInfo?,
    val sessionKeyPrefs: SessionKeyPrefs
) {
    internal val services: List<Service>
        get() = sessionKeyInfo?.services ?: emptyList()

    internal val sessionKey: String?
        get() = sessionKeyInfo?.sessionKey

    /**
     * This is true only when the first listed service is Feed; null info or an empty list gives
     * false.
     */
    internal val isFeedSession: Boolean
        get() = sessionKeyInfo?.services?.firstOrNull() == Service.Feed


    @Synchronized
    fun setSessionKey(newSessionKeyInfo: SessionKeyInfo): Boolean {
        Logger.d(">> Session::setSessionKey(), current service=${sessionKeyInfo?.services}, new service=${newSessionKeyInfo.services}")
        val currentServicesWeight = sessionKeyInfo?.services?.sumOf { it.weight } ?: 0
        val newServicesWeight = newSessionKeyInfo.services.sumOf { it.weight }

        // Ties go to the new key. For example, with summed weights of 3 current and 3 new, the key
        // is replaced, while 5 against 3 keeps the old one and returns false. A null current info
        // always accepts.
        if (sessionKeyInfo != null && currentServicesWeight > newServicesWeight) {
            Logger.d("Current service priority is higher than new one. Skip setting session key.")
            return false
        }
        this.sessionKeyInfo = newSessionKeyInfo
        this.sessionKeyPrefs.saveSessionKey(
            userId = this.userId,
            sessionKeyInfo = newSessionKeyInfo
        )
        return true
    }

    companion object {
        internal fun loadFromCache(userId: String, sessionKeyPrefs: SessionKeyPrefs): Session {
            // If the store returns null, the Session starts with no key info, so its first
            // setSessionKey call is accepted whatever the weight.
            val cachedSessionKey = sessionKeyPrefs.decryptedSessionKey(userId)
            val sessionKeyInfo = cachedSessionKey?.let {
                SessionKeyInfo(
                    sessionKey = it.sessionKey,
                    services = it.services
                )
            }
            return Session(
                userId = userId,
                sessionKeyInfo = sessionKeyInfo,
                sessionKeyPrefs = sessionKeyPrefs
            )
        }
    }
}
