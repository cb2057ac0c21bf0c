/*
 * A user's sticker settings per stage: the order of the sticker sets and the sets they hid, each a
 * "|"-joined list of sticker ids ("" when nothing is saved).
 */
package com.elrivan.bstage.browser.prefs

import android.content.Context

object StickerPrefs {
    private const val KEY_ORDER = "KEY_STICKER_ORDER_"
    private const val KEY_HIDDEN = "KEY_STICKER_HIDDEN_"

    fun getStickerOrder(context: Context, stageId: String, userId: String): String =
        PreferenceUtils.getPreferences(context).getString(KEY_ORDER + stageId + "_" + userId, "") ?: ""

    fun getHiddenStickers(context: Context, stageId: String, userId: String): String =
        PreferenceUtils.getPreferences(context).getString(KEY_HIDDEN + stageId + "_" + userId, "") ?: ""
}
