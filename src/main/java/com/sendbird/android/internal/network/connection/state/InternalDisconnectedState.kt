/*
 * Waits after an internal disconnect and decides how to leave it. A connect call, a reconnect of
 * any origin, or entering the foreground moves to a connecting or reconnecting state. An active
 * network with network-aware reconnection enabled starts a reconnect with bypass = true. When
 * built with a reconnectBypass, the state moves straight to ReconnectingState once it is
 * dispatched. cause keeps the error that led here.
 */
package com.sendbird.android.internal.network.connection.state

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.ConnectHandler
import com.sendbird.android.handler.DisconnectHandler
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.network.connection.ConnectionManagerContext
import com.sendbird.android.internal.network.connection.LogoutReason
import com.sendbird.android.internal.network.connection.state.data.ReconnectBypass

/**
 * Disconnected state entered for an internal reason
 */
internal class InternalDisconnectedState(
    private val reconnectBypass: ReconnectBypass? = null,
    val cause: SendbirdException? = null,
) : SocketConnectionState {
    override fun connect(context: ConnectionManagerContext, handler: ConnectHandler?) {
        super.connect(context, handler)

        context.changeState(ConnectingState(handler, true))
    }

    override fun reconnect(context: ConnectionManagerContext, fromPublic: Boolean) {
        super.reconnect(context, fromPublic)

        // Unlike ExternalDisconnectedState, this moves to ReconnectingState whatever fromPublic
        // is.
        context.changeState(ReconnectingState(false))
    }

    override fun disconnect(context: ConnectionManagerContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        Logger.v("[${this.stateName}] disconnect(reason: $logoutReason, handler: $handler)")
        context.changeState(LogoutState(logoutReason))
        context.runHandler { handler?.onDisconnected() }
    }

    override fun disconnectWebSocket(context: ConnectionManagerContext, handler: DisconnectHandler?) {
        Logger.v("[${this.stateName}] disconnectWebSocket(handler: $handler)")
        // An outside request turns this into ExternalDisconnectedState, whose onCreate calls
        // tryDisconnect. From there, only a public reconnect or a connect call leaves the state.
        context.changeState(ExternalDisconnectedState)
        context.runHandler { handler?.onDisconnected() }
    }

    override fun onStateDispatched(context: ConnectionManagerContext) {
        super.onStateDispatched(context)
        // The bypass is read only after dispatch, so this state is entered before
        // ReconnectingState replaces it. Without a bypass, the state stays until another event
        // arrives.
        reconnectBypass?.let {
            context.changeState(ReconnectingState(it.lazyCallNotAllowed, it.shouldCallReconnectEvent))
        }
    }

    override fun onNetworkConnected(context: ConnectionManagerContext, isActive: Boolean) {
        super.onNetworkConnected(context, isActive)
        // Both checks must pass. For example, isActive = false, or network-aware reconnection
        // turned off, leaves the state unchanged.
        if (isActive && context.isNetworkAwarenessReconnection()) {
            context.changeState(ReconnectingState(bypass = true))
        }
    }

    override fun onEnterForeground(context: ConnectionManagerContext) {
        super.onEnterForeground(context)
        // Entering the foreground starts a reconnect without checking the network.
        context.changeState(ReconnectingState(false))
    }

    /**
     * Lists both fields so that logged state names show the bypass and the cause.
     */
    override fun toString(): String {
        return "InternalDisconnectedState(reconnectBypass=$reconnectBypass, cause=$cause)"
    }
}
