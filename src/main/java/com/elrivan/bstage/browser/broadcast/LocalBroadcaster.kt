/*
 * The app's in-process broadcasts (search refresh, sticker update), over LocalBroadcastManager.
 */
package com.elrivan.bstage.browser.broadcast

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object LocalBroadcaster {
    fun getInstance(context: Context): LocalBroadcastManager = LocalBroadcastManager.getInstance(context)
}
