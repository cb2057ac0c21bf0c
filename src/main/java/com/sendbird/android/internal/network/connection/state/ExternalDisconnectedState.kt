/*
 * Handles calls while the socket is down because of an outside request. Entering the state calls
 * tryDisconnect. A connect call moves to ConnectingState. Only a public reconnect moves to
 * ReconnectingState. A full disconnect moves to LogoutState. Both disconnect paths notify their
 * handler through context.runHandler.
 */
package com.sendbird.android.internal.network.connection.state

import com.sendbird.android.handler.ConnectHandler
import com.sendbird.android.handler.DisconnectHandler
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.network.connection.ConnectionManagerContext
import com.sendbird.android.internal.network.connection.LogoutReason

/**
 * Disconnected state entered through an external request, such as disconnecting the WebSocket.
 */
internal object ExternalDisconnectedState : SocketConnectionState {
    override fun onCreate(context: ConnectionManagerContext) {
        super.onCreate(context)
        context.tryDisconnect()
    }

    override fun connect(context: ConnectionManagerContext, handler: ConnectHandler?) {
        super.connect(context, handler)

        context.changeState(ConnectingState(handler, needToConnect = true))
    }

    override fun reconnect(context: ConnectionManagerContext, fromPublic: Boolean) {
        super.reconnect(context, fromPublic)

        // A reconnect that does not come from the public API leaves this state unchanged, so the
        // socket stays down until a public call or a connect arrives.
        if (fromPublic) {
            context.changeState(ReconnectingState(false))
        }
    }

    override fun disconnect(context: ConnectionManagerContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        Logger.v("[${this.stateName}] disconnect(reason: $logoutReason, handler: $handler)")
        // The state changes to LogoutState first, and only then is the handler called through
        // runHandler.
        context.changeState(LogoutState(logoutReason))
        context.runHandler { handler?.onDisconnected() }
    }

    override fun disconnectWebSocket(context: ConnectionManagerContext, handler: DisconnectHandler?) {
        Logger.v("[${this.stateName}] disconnectWebSocket(handler: $handler)")
        // The socket is already down, so the state is kept and only the handler is notified.
        context.runHandler { handler?.onDisconnected() }
    }
}
