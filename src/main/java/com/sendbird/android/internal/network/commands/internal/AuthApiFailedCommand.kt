package com.sendbird.android.internal.network.commands.internal

import com.sendbird.android.exception.SendbirdException

/**
 * Command triggered when authentication is not made after calling the API, in which case Api's
 * exception will be delivered
 *
 * @param cause The exception returned by the API
 */
internal class AuthApiFailedCommand(val cause: SendbirdException): AuthenticationCommand
