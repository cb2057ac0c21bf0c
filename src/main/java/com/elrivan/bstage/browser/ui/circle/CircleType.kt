package com.elrivan.bstage.browser.ui.circle

/**
 * CircleActivity's mode. The launch extra "modeType" is an ordinal (0, the default, is chat). The host's live:
 * TypeLiveHost before it runs (the preview), TypeLiveHostStarted once it runs with the chat over it; a viewer
 * watches a live or its replay in TypeLiveParticipant. None: no mode before this one.
 */
enum class CircleType {
    TypeChat, TypeLiveHost, TypeLiveHostStarted, TypeLiveParticipant, TypeLiveOwner, None
}
