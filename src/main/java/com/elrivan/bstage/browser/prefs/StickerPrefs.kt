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

    /** Forgets the sticker settings of every user on [stageId]. */
    fun removeStage(context: Context, stageId: String) {
        val prefs = PreferenceUtils.getPreferences(context)
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(KEY_ORDER + stageId + "_") || it.startsWith(KEY_HIDDEN + stageId + "_") }
            .forEach { editor.remove(it) }
        editor.apply()
    }
}
