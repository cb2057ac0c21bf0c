package com.sendbird.android.internal.network.commands.internal

import com.sendbird.android.exception.SendbirdException

/**
 * Command for a disconnection with an internal reason, carrying an optional cause.
 */
internal data class InternalDisconnectedCommand(val cause: SendbirdException? = null): ConnectionCommand()
