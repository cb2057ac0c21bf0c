package com.sendbird.android.internal.network.commands.internal

/**
 * Command for authenticating by calling the API.
 *
 * @param userId The userId that attempted to authenticate(call Api)
 * @param authToken The authToken that attempted to authenticate(call Api)
 */
internal class AuthenticatingByApiCommand(
    override val userId: String,
    override val authToken: String?
): AuthenticatingCommand
