package com.elrivan.bstage.browser.ui.circle

import android.content.Context
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * The circle room the app is in: the room ([roomInfo], the room's info) and the entrance ([baseInfo], what joining
 * gave: chat credentials, lives, sync document, theme). Both are set when the app joins a room and cleared by
 * [leave]. [instance] is this object, for callers that read the entrance Java style (`instance.getTheme()`).
 */
object CircleManager {

    @Volatile
    var roomInfo: CircleRoomInfoResponseData? = null

    @Volatile
    var baseInfo: CircleBaseResponseData? = null

    /** Told of the room's participant count (the tablet layout shows it beside the page). */
    var callback: Callback? = null

    interface Callback {
        fun onTotalCountUpdate(count: Int)
    }

    @JvmStatic
    val instance: CircleManager
        get() = this

    /** The room; throws when no room is joined. */
    @JvmStatic
    fun requireRoomInfo(): CircleRoomInfoResponseData =
        roomInfo ?: throw IllegalStateException("No circle room is joined")

    /** The entrance; throws when no room is joined. */
    @JvmStatic
    fun requireBaseInfo(): CircleBaseResponseData =
        baseInfo ?: throw IllegalStateException("No circle room is joined")

    /** Whether a room is joined (room and entrance both known). */
    @JvmStatic
    fun isActiveRoom(): Boolean = roomInfo != null && baseInfo != null

    /** The joined room's id, "" when none. */
    @JvmStatic
    fun circleId(): String = roomInfo?.id ?: baseInfo?.id ?: ""

    fun getId(): String? = baseInfo?.id

    fun getTheme(): String? = baseInfo?.theme

    fun getLives(): ArrayList<CircleBaseResponseData.Live>? = baseInfo?.lives

    fun getAvailableLiveRoomPlatformType(): String? = baseInfo?.availableLiveRoomPlatformType

    /** Forgets the room and its entrance. */
    @JvmStatic
    fun leave() {
        roomInfo = null
        baseInfo = null
    }

    /**
     * The FirebaseApp "secondary" that the room's Firestore documents are read through, made from the app's own
     * Firebase settings (string resources) when it does not exist yet.
     */
    @JvmStatic
    fun initSecondaryFirebase(context: Context): FirebaseApp? {
        FirebaseApp.getApps(context).firstOrNull { it.name == "secondary" }?.let { return it }
        val options = FirebaseOptions.fromResource(context) ?: return null
        return FirebaseApp.initializeApp(context, options, "secondary")
    }
}
