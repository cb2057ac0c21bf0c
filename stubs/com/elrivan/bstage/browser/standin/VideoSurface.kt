/*
 * Stand-in for the device's video decoding, which the live areas' players need (the live streams and the past live
 * events that a room's screen plays): a plain view that decodes nothing. It takes the stream or recording to play
 * and keeps it, so that tests and the launcher can tell what the screen plays; release stops it.
 */
package com.elrivan.bstage.browser.standin

import android.content.Context
import android.view.View

class VideoSurface(context: Context) : View(context) {

    /** What plays (a stream URL, or a live event's id), null once released. */
    var source: String? = null
        private set

    val isPlaying: Boolean
        get() = source != null

    fun play(source: String) {
        this.source = source
        contentDescription = source
    }

    fun release() {
        source = null
        contentDescription = null
    }
}
