/*
 * State the circle part's chat screens share: the room's kind, the message being edited, and the states the screens
 * report as they go (permission asked, view destroyed …).
 */
package com.elrivan.bstage.browser.ui.circle.utils

import com.elrivan.bstage.browser.common.Extension

object CircleExtension {

    /** The room's kind: "STAR" sends every room chat message through the service API (CircleBmfChatFragment). */
    var circleType: String = ""

    /** The message being edited (its text, or its id, as the screen that starts the edit keeps it); null when none. */
    var editingMessage: String? = null

    private val states = HashMap<String, Boolean>()

    fun currentMessage(): String? = editingMessage

    fun currentId(): String? = editingMessage

    /** Records a screen's state [key] (e.g. "CircleStarChatFragment.onDestroyView"); [isState] reads it back. */
    fun updateState(key: String, value: Boolean) {
        Extension.log("CircleExtension.updateState $key = $value")
        synchronized(states) { states[key] = value }
    }

    fun isState(key: String): Boolean = synchronized(states) { states[key] ?: false }
}
