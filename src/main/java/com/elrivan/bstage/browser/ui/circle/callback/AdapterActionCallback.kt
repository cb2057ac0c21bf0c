package com.elrivan.bstage.browser.ui.circle.callback

import com.elrivan.bstage.browser.network.data.CircleHistoryItem

/** A row of a circle's history was tapped: its host opens the item. (Not the star feed's callback.) */
fun interface AdapterActionCallback {
    fun invoke(item: CircleHistoryItem)
}
