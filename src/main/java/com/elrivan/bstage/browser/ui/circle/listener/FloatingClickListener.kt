package com.elrivan.bstage.browser.ui.circle.listener

import com.elrivan.bstage.browser.network.data.CircleHistoryItem

/**
 * What a circle's history (CircleHistoryFragment) asks of its host: a tap on a row's member, the share and the
 * translate-or-follow buttons, and the state of its two translation toggles. Not the star feed's click lambda.
 */
interface FloatingClickListener {
    fun onMemberImageClicked(item: CircleHistoryItem)
    fun onMemberNameClicked(item: CircleHistoryItem)
    fun onShareClicked()
    /** The translate button (a star user's) or the follow button (anyone else's) was tapped. */
    fun onTranslateHistoryListGoogleClicked()
    /** The automatic translation is on or off. */
    fun onTranslateButtonClicked(enabled: Boolean)
    /** The translation of the other users' texts is on or off. */
    fun onTranslateHistoryListClicked(enabled: Boolean)
}
