package com.sendbird.android.internal.network.commands.internal

import com.sendbird.android.internal.constant.Service

/**
 * Command triggered when authentication is made after calling the API.
 *
 * @param sessionKey The sessionKey returned by Api
 */
internal data class AuthenticatedByApiCommand(
    override val sessionKey: String?,
    override val services: List<Service>
): AuthenticatedCommand
