package com.elrivan.bstage.browser.ui.circle

/**
 * How a host's live room opens (launch extra "previewMode", an ordinal; 1 by default): Create makes the room and its
 * live, ModeChange turns a room's chat into a live, HostReconnect brings the host back to a running one.
 */
enum class RoomState {
    Create, ModeChange, HostReconnect
}
