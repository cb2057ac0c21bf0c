package world.mnetplus.talk

import android.view.View
import android.widget.TextView
import broadcast.LiveBroadcaster
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.network.data.CircleHistoryItem
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.bottomsheet.AddFragmentBottomSheet
import com.elrivan.bstage.browser.ui.circle.CircleActivity
import com.elrivan.bstage.browser.ui.circle.CircleBaseChatFragment
import com.elrivan.bstage.browser.ui.circle.CircleBoot
import com.elrivan.bstage.browser.ui.circle.CircleLiveHostFragment
import com.elrivan.bstage.browser.ui.circle.CircleManager
import com.elrivan.bstage.browser.ui.circle.CircleType
import com.elrivan.bstage.browser.ui.circle.CircleHistoryVodFragment
import com.elrivan.bstage.browser.ui.circle.CircleStarBmfChatFragment
import com.elrivan.bstage.browser.ui.circle.CircleStarChatFragment
import com.elrivan.bstage.browser.ui.circle.LiveFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app under Robolectric as a device would, and prints what it did. Not part of the test run; it asserts
 * nothing. `mvn -q test -Dtest=AppLauncher [-Dlink=URL] [-Dtext=TEXT]` (a link to open, or a push's link and text);
 * `-Droom=ID [-Dchat=BMF] [-Dlive=true|replay]` opens a circle room instead (see [launchRoom]); `-Droom=ID -Dhost=IVS|RTMP` opens it as its
 * host creating a live (see [launchHost]); `-Dhistory=ID [-Ditem=N] [-Dpreset=ABR]` a circle's history (see [launchHistory]).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        System.getProperty("room")?.let { room -> System.getProperty("host")?.let { return launchHost(room, it) }; return launchRoom(room) }
        System.getProperty("history")?.let { return launchHistory(it, System.getProperty("item", "0").toInt(), System.getProperty("preset", "DRM_POP_ABR")) }
        val app = RuntimeEnvironment.getApplication()
        val extras = listOf("link", "text").mapNotNull { key -> System.getProperty(key)?.let { key to it } }
        val main = AppBoot.launchMain(*extras.toTypedArray()).get()
        println("started: " + app.packageName + " with " + extras.joinToString { "${it.first}=${it.second}" })
        println("web view loaded: " + AppBoot.loaded(main))
        AppBoot.pageLoaded(main.webView!!) // as the web engine reports the page loaded
        AppBoot.idle(2000)
        println("web view loaded, once the page was ready: " + AppBoot.loaded(main))
        println("cookies: " + AppBoot.cookies(app))
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog shown: " + shadowOf(it).title) }
        AppBoot.notifications(app).allNotifications.forEach {
            println("notification posted: " + it.extras.getCharSequence("android.title") + ": " + it.extras.getCharSequence("android.text"))
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { println("service started: " + it.component?.className) }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity started: " + it.component?.className) }
    }

    /**
     * The API stand-in holds a room [roomId] with a few messages (its chat over Sendbird, or the BMF chat with
     * `-Dchat=BMF`); the app opens it as the stage page's bridge does (WebViewFragment.openCircleRoom). With
     * `-Dlive=true` the room is live (a stream the viewer plays), with `-Dlive=replay` it shows a past live event.
     */
    private fun launchRoom(roomId: String) {
        CircleBoot.start()
        try {
            ApiServer.seedRoom(
                roomId, circleId = "circle-1", title = "Room $roomId", creatorId = "host", creatorNickname = "Host",
                theme = "#6A3BC1", chatPlatform = System.getProperty("chat", "SENDBIRD"), stageId = "stage-1",
                messages = listOf(ApiServer.SeedMessage("host", "Welcome to the room"), ApiServer.SeedMessage("fan-1", "Hello!"))
            )
            System.getProperty("live")?.let { ApiServer.seedLive(roomId, recorded = it == "replay") }
            val controller = CircleBoot.openRoom(roomId)
            val screen = controller.get()
            CircleBoot.idle(2000)
            val mode = CircleActivity::class.java.getDeclaredField("currentMode").apply { isAccessible = true }.get(screen)
            println("room opened: $roomId, mode $mode" + if (screen.isFinishing) ", finishing" else "")
            screen.supportFragmentManager.fragments.forEach { fragment ->
                println("fragment shown: " + fragment.javaClass.simpleName + " in " + screen.resources.getResourceEntryName(fragment.id))
                if (fragment is LiveFragment) println("  video playing: " + fragment.video?.source + ", picture-in-picture allowed: " + screen.canEnterPip)
                when (fragment) {
                    is CircleBaseChatFragment -> fragment.circleChatAdapter?.currentList
                    is CircleStarChatFragment -> fragment.circleStarChatAdapter.currentList
                    is CircleStarBmfChatFragment -> fragment.circleStarChatAdapter.currentList
                    else -> null
                }?.forEach { println("  message listed: " + it.baseMessage?.sender?.userId + ": " + it.baseMessage?.message) }
            }
            if (System.getProperty("live") != null) {
                controller.userLeaving() // the user goes home
                println("left for home: " + if (screen.isInPictureInPictureMode) "picture-in-picture" else "no picture-in-picture")
            }
            ApiServer.requests().forEach { println("request served: " + it.method + " " + it.path) }
        } finally {
            CircleBoot.stop()
        }
    }

    /**
     * The API stand-in holds a room [roomId] of the test user (the host); the app opens the room screen with the host
     * extras of a live's creation on [platform] (IVS or RTMP), starts the live from the preview and, once it runs,
     * prints what the screen did.
     */
    private fun launchHost(roomId: String, platform: String) {
        CircleBoot.start()
        try {
            ApiServer.seedRoom(roomId, circleId = "circle-1", title = "Room $roomId", creatorId = "guest", stageId = "stage-1")
            val screen = CircleBoot.openHost(platform).get()
            val mode = CircleActivity::class.java.getDeclaredField("currentMode").apply { isAccessible = true }
            println("host screen opened on $platform, mode ${mode.get(screen)}")
            val live = screen.supportFragmentManager.findFragmentById(R.id.containerLive) as CircleLiveHostFragment
            println("live screen shown: " + live.javaClass.simpleName + ", camera preview: " + (live.binding?.liveFrame?.childCount == 1))
            live.requireView().findViewById<View>(R.id.hostStart).performClick()
            println("health check counting down from " + live.requireView().findViewById<TextView>(R.id.hostCountdown).text)
            CircleBoot.await(1000) { mode.get(screen) == CircleType.TypeLiveHostStarted && LiveBroadcaster.streams.isNotEmpty() }
            Thread.sleep(1500) // the live time ticks on its own timer
            CircleBoot.idle()
            println("live started: mode ${mode.get(screen)}, room ${CircleManager.roomInfo?.id} ${ApiServer.room(roomId)?.mode}")
            LiveBroadcaster.streams.forEach { println("camera streaming: $it") }
            println("live time shown: " + live.requireView().findViewById<TextView>(R.id.hostElapsed).text)
            ApiServer.requests().forEach { println("request served: " + it.method + " " + it.path) }
        } finally {
            CircleBoot.stop()
        }
    }

    /**
     * The API stand-in holds circle [circleId] without a room, with a few history entries, each with a recorded video
     * of [preset] (`-Dpreset=`, DRM_POP_ABR by default); the app opens its history as the stage page's bridge
     * does (WebViewFragment.openCircleRoom without a room), prints the rows it listed, then opens row [item] (0: the
     * newest) and prints what that opened.
     */
    private fun launchHistory(circleId: String, item: Int, preset: String) {
        CircleBoot.start()
        try {
            ApiServer.seedCircle(circleId, "host", "Host", history = (4 downTo 1).map { "Post $it" }, videoPreset = preset)
            val history = CircleBoot.openHistory(circleId)
            println("history opened: $circleId by " + history.binding.nickName.text)
            history.historyAdapter.currentList.forEachIndexed { i, it ->
                println("  row $i listed: " + it.message + (it.video?.let { v -> " [video ${v.preset}]" } ?: ""))
            }
            history.binding.list.scrollToPosition(item)
            CircleBoot.idle()
            history.binding.list.findViewHolderForAdapterPosition(item)!!.itemView.performClick()
            CircleBoot.idle(1000)
            val host = shadowOf(history.requireActivity())
            host.nextStartedActivity?.let { intent ->
                println("row $item opened: " + intent.component?.className + " with " + intent.extras?.keySet()?.sorted())
                println("  video: " + (intent.getSerializableExtra("historyItem") as CircleHistoryItem).video?.dashPath)
                println("  token: " + intent.getStringExtra("token"))
            } ?: (history.parentFragment as AddFragmentBottomSheet).childFragmentManager.fragments.last().let {
                println("row $item opened: " + it.javaClass.simpleName + " in the history's sheet" +
                    ((it as? CircleHistoryVodFragment)?.let { p -> ", playing " + p.historyItem.video?.dashPath } ?: ""))
            }
            ApiServer.requests().forEach { println("request served: " + it.method + " " + it.path) }
        } finally {
            CircleBoot.stop()
        }
    }
}
