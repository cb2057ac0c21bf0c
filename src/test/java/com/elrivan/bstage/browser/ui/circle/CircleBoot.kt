package com.elrivan.bstage.browser.ui.circle

import android.app.Activity
import android.content.Intent
import android.os.Looper
import broadcast.LiveBroadcaster
import com.elrivan.bstage.browser.R
import androidx.fragment.app.FragmentActivity
import com.elrivan.bstage.browser.service.grpc.ChatGrpcClient2
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.bottomsheet.AddFragmentBottomSheet
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.WebViewFragment
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.google.gson.Gson
import com.google.firebase.firestore.standin.FirestoreServer
import com.sendbird.android.standin.SendbirdServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import world.mnetplus.talk.AppBoot
import java.time.Duration

/**
 * Boots the circle part as the app reaches it: the app, the API stand-in (with the Sendbird and Firestore stand-ins it
 * feeds), and a room, or a circle's history, opened the way the page's bridge opens it (WebViewFragment.openCircleRoom).
 */
object CircleBoot {
    const val PORT = 8091

    /** The stage whose page opened the room; the API lives on its host. */
    val bookmark get() = BookMarkViewItem(1, "stage-1", "http://localhost:$PORT/", "Stage")

    /** A new process's circle state, and the stand-ins empty and running. */
    fun start() {
        AppBoot.start()
        CircleManager.leave()
        CircleActivity.chatMode = 3
        CircleActivity.userType = 0
        CircleActivity.currentStageInfo = null
        CircleActivity.currentBookmark = BookMarkViewItem(-1, "", "", "")
        SendbirdServer.reset()
        FirestoreServer.reset()
        ApiServer.reset()
        LiveBroadcaster.reset()
        ApiServer.start(PORT)
    }

    val opened = ArrayList<ActivityController<*>>()

    /** An activity the test opened, ended by [stop]. */
    fun <T : Activity> track(controller: ActivityController<T>) = controller.also { opened += it }

    /** Ends the screens the test opened (their heartbeats with them), the room's BMF chat stream, and the API stand-in. */
    fun stop() {
        opened.asReversed().forEach { it.close() }
        opened.clear()
        ChatGrpcClient2.getInstance().observer?.release()
        ApiServer.stop()
    }

    /** Runs the main looper for [millis], giving the stand-ins' threads a moment too. */
    fun idle(millis: Long = 0) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until [done], as answers from the stand-ins arrive ([tries] / 25 s at most, by the clock). */
    fun await(tries: Int = 500, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + tries * 40L
        while (System.currentTimeMillis() < deadline) {
            if (done()) return
            idle(10)
        }
        assertTrue("timed out", done())
    }

    /** The stage page asks for [roomId]: the app joins it and CircleActivity opens with what the page's fragment gave it. */
    fun openRoom(roomId: String, circleId: String = "circle-1"): ActivityController<CircleActivity> {
        val host = track(Robolectric.buildActivity(FragmentActivity::class.java).setup()).get()
        val page = WebViewFragment.newInstance(bookmark)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        page.openCircleRoom(circleId, roomId)
        // the page's own intent (with its extras), not one that another screen started since (a finish screen, a restore)
        var intent: Intent? = null
        await {
            intent = generateSequence { shadowOf(host).nextStartedActivityForResult?.intent }.firstOrNull { it.hasExtra("previewMode") }
            intent != null
        }
        val room = track(Robolectric.buildActivity(CircleActivity::class.java, intent).setup())
        await { CircleManager.roomInfo != null }
        idle(500)
        return room
    }

    /**
     * A host creating a live opens the room screen with the host extras (the Sendbird app, user and token, the title,
     * the theme, the participant-count flag, the live platform [platform] IVS or RTMP); it shows the live's preview.
     */
    fun openHost(platform: String): ActivityController<CircleActivity> {
        SendbirdServer.registerUser("host-1", "sb-token", "Host")
        CircleActivity.currentBookmark = bookmark
        CircleActivity.chatMode = 1
        CircleActivity.userType = 1
        val intent = Intent(RuntimeEnvironment.getApplication(), CircleActivity::class.java)
            .putExtra("modeType", CircleType.TypeLiveHost.ordinal).putExtra("previewMode", RoomState.Create.ordinal)
            .putExtra("rotationType", RotationType.Portrait.ordinal).putExtra("sendbirdAppId", "standin-app")
            .putExtra("sendbirdUserId", "host-1").putExtra("sendbirdToken", "sb-token").putExtra("roomTitle", "My live")
            .putExtra("theme", "#222222").putExtra("showParticipantCount", true).putExtra("roomLivePlatformType", platform)
        val room = track(Robolectric.buildActivity(CircleActivity::class.java, intent).setup())
        await { room.get().supportFragmentManager.findFragmentById(R.id.containerLive) is CircleLiveHostFragment }
        return room
    }

    /**
     * The stage page, its user [userId] (none by default), asks for circle [circleId] without a room: its history shows
     * in a sheet over the page.
     */
    fun openHistory(circleId: String, userId: String? = null): CircleHistoryFragment {
        val host = track(Robolectric.buildActivity(FragmentActivity::class.java).setup()).get()
        val page = WebViewFragment.newInstance(bookmark)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        page.setWebStageInfo(userId?.let { Gson().fromJson("""{"user":{"id":"$it"}}""", WebStageInfo::class.java) })
        page.openCircleRoom(circleId, null)
        await { page.childFragmentManager.findFragmentByTag(WebViewFragment.HISTORY_TAG) != null }
        idle()
        val sheet = page.childFragmentManager.findFragmentByTag(WebViewFragment.HISTORY_TAG) as AddFragmentBottomSheet
        val history = sheet.childFragmentManager.fragments.filterIsInstance<CircleHistoryFragment>().single()
        await { !history.isLoading }
        idle(100)
        return history
    }
}
