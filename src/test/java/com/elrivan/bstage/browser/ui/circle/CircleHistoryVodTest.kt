/*
 * Exercises the two players a history row can open. c1's row goes to the full-screen
 * CircleHistoryVodActivity through the intent the history fragment starts. c2's row goes to a
 * CircleHistoryVodFragment that the history's AddFragmentBottomSheet adds over the list. Every
 * test goes through vod() or embedded(): each opens the history, clicks row 0 and waits for the
 * player, then drives the controls through their bindings. Tests check the ExoPlayer state, icons
 * by resource id and views' visibility. Seeking, rotation and errors are driven directly, through
 * the seek bar's listener, built configurations and the players' PlayerEventListener, the
 * activity's reached by reflection.
 */
package com.elrivan.bstage.browser.ui.circle

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.SeekBar
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.standin.ApiServer
import com.elrivan.bstage.browser.ui.bottomsheet.AddFragmentBottomSheet
import com.elrivan.bstage.browser.ui.circle.CircleBoot.await
import com.elrivan.bstage.browser.ui.circle.CircleBoot.idle
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The recorded-video players over the API stand-in's manifest. Robolectric has no decoder for the stream, so the
 * player runs through its states without rendering; the errors it cannot meet here go to the app's own listener.
 */
@RunWith(RobolectricTestRunner::class)
class CircleHistoryVodTest {
    /**
     * The application context, used to read the licence URL resource that the player should use.
     */
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CircleBoot.start()
        // c1 keeps the seeding's default preset and opens full screen. c2's "ABR" preset plays in
        // the sheet's own player.
        ApiServer.seedCircle("c1", "star", "Mina", history = listOf("live replay"))
        ApiServer.seedCircle("c2", "star", "Mina", history = listOf("clip"), videoPreset = "ABR")
    }

    @After
    fun tearDown() = CircleBoot.stop()

    /** A DRM_POP_ABR row of the history opens the full-screen player with what the service gave. */
    private fun vod(): ActivityController<CircleHistoryVodActivity> {
        val history = CircleBoot.openHistory("c1")
        // Row 0 is already bound once the history opens, so no scroll is needed before clicking
        // it.
        history.binding.list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val host = shadowOf(history.requireActivity())
        await { host.peekNextStartedActivity() != null }
        // The activity is built from the exact intent the history started, so it receives the same
        // extras; setup() takes it through create, start and resume.
        return CircleBoot.track(Robolectric.buildActivity(CircleHistoryVodActivity::class.java, host.nextStartedActivity).setup())
    }

    /** The history's sheet plays a row's video that is not DRM_POP_ABR in its own player, over the list. */
    private fun embedded(circleId: String): Pair<AddFragmentBottomSheet, CircleHistoryVodFragment> {
        val history = CircleBoot.openHistory(circleId)
        history.binding.list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The history lives inside the sheet, so the player fragment is looked for in the sheet's
        // child manager.
        val sheet = history.parentFragment as AddFragmentBottomSheet
        await { sheet.childFragmentManager.fragments.any { it is CircleHistoryVodFragment } }
        idle()
        // currentStageInfo is static on CircleActivity. Here Gson parses a user with id "fan" into
        // it after the player is shown.
        CircleActivity.currentStageInfo = Gson().fromJson("""{"user":{"id":"fan","email":"fan@example.com"}}""", WebStageInfo::class.java)
        return sheet to sheet.childFragmentManager.fragments.filterIsInstance<CircleHistoryVodFragment>().single()
    }

    /**
     * Seeks and restarts send the player back to buffering, so tests call this again before
     * reading positions.
     */
    private fun ready(player: Player) = await { player.playbackState == Player.STATE_READY }

    private fun drag(bar: SeekBar, progress: Int) {
        // Calling the listener with fromUser true acts like a user drag, without touch events.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
        idle()
    }

    /**
     * Compares icons by the resource id the drawable was created from.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun assertLicence(player: Player) {
        val drm = player.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals(app.getString(R.string.circle_history_license_url), drm.licenseUri.toString())
        // The media uri must match the dashPath that ApiServer gives for c1's first history item.
        assertEquals(ApiServer.history("c1")[0].video!!.dashPath, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The DRM header value must begin with the token for history c1-h1.
        assertTrue(drm.licenseRequestHeaders["pallycon-customdata-v2"]!!.startsWith("drm-token-c1-h1-"))
    }

    /** The screen's own player listener, for the errors that the stand-in's stream does not raise. */
    private fun activityListener(a: CircleHistoryVodActivity) =
        Class.forName(CircleHistoryVodActivity::class.java.name + "\$PlayerEventListener")
            .getDeclaredConstructor(CircleHistoryVodActivity::class.java).apply { isAccessible = true }.newInstance(a) as Player.Listener

    /**
     * Copies the current configuration with the new orientation and applies it to the resources,
     * so views reading resources see it. The copy is returned for configurationChange or
     * onConfigurationChanged.
     */
    private fun rotate(resourcesOf: android.content.res.Resources, orientation: Int): Configuration =
        Configuration(resourcesOf.configuration).apply { this.orientation = orientation }.also {
            @Suppress("DEPRECATION") resourcesOf.updateConfiguration(it, resourcesOf.displayMetrics)
        }

    @Test
    fun recordedVideoScreenPlaysWithTheLicenceSeeksHidesItsControlsRecoversAndCloses() {
        val screen = vod()
        val a = screen.get()
        val player = a.binding.playerView.player!!
        assertLicence(player)
        ready(player)
        // The manifest lasts two minutes, shown as "02:00".
        assertEquals("02:00", a.binding.totalDuration.text.toString())
        assertEquals("Mina", a.binding.title.text.toString())

        a.binding.playPauseButton.performClick()
        idle()
        assertFalse(player.playWhenReady)
        // Paused, the button shows the play icon, and it shows the stop icon again once playing.
        assertEquals(R.drawable.icon_play, icon(a.binding.playPauseButton))
        a.binding.playPauseButton.performClick()
        idle()
        assertTrue(player.playWhenReady)
        assertEquals(R.drawable.icon_stop, icon(a.binding.playPauseButton))

        // Progress 500 lands on 01:00 of the 02:00 video, so 500 is half the bar's range.
        drag(a.binding.progress, 500)
        idle(300)
        assertEquals("01:00", a.binding.totalTimeText.text.toString())
        // A drag shows the dim layer with the controls.
        assertEquals(View.VISIBLE, a.binding.flDim.visibility)
        // After about 3 s without input, the dim layer hides again.
        idle(3100)
        assertEquals(View.GONE, a.binding.flDim.visibility)
        screen.configurationChange(rotate(a.resources, Configuration.ORIENTATION_LANDSCAPE))
        // In landscape the progress group is shown.
        assertEquals(View.VISIBLE, a.binding.clProgress.visibility)

        activityListener(a).onPlayerError(PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        idle()
        // A behind-live-window error restarts playback, so the position falls back under 5 s.
        assertTrue(player.currentPosition < 5_000)

        a.binding.backButton.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun screenKeepsThePositionAcrossStopAndStart() {
        val screen = vod()
        // Seeking to 30 s and waiting for ready gives a known position before the stop.
        ready(screen.get().binding.playerView.player!!.also { it.seekTo(30_000) })
        screen.pause().stop().start().resume()
        val restarted = screen.get().binding.playerView.player!!
        // The position survives pause, stop, start and resume within one second of 30 s, so it is
        // kept across the stop.
        assertTrue(restarted.currentPosition in 30_000..31_000)
    }

    @Test
    fun sheetsPlayerPlaysWithoutDrmSkipsScrubsRotatesReportsErrorsAndGoesBack() {
        val (sheet, f) = embedded("c2")
        val player = f.binding.simpleExoPlayerView.player!!
        // The sheet's player has no DRM configuration.
        assertNull(player.currentMediaItem!!.localConfiguration!!.drmConfiguration)
        assertEquals("Mina", f.binding.tvPlayerCreatorName.text.toString())
        ready(player)
        assertEquals("02:00", f.binding.tvPlayerTotalPlayingTime.text.toString())
        f.binding.btnPlay.performClick()
        idle()
        assertFalse(player.playWhenReady)
        // Paused, the sheet shows ic_play_svg on its separate pause/start icon, not on the button
        // itself.
        assertEquals(R.drawable.ic_play_svg, icon(f.binding.ivBtnCommonPauseStart))
        f.binding.btnPlay.performClick()
        assertTrue(player.playWhenReady)

        drag(f.binding.sbCommonProgress, 500)
        // As in the full-screen player, 500 maps to half of the two minutes: 60 to 61 s.
        assertTrue(player.currentPosition in 60_000..61_000)
        ready(player)
        var at = player.currentPosition
        f.binding.btnDimLeft.performClick()
        // The left dim button seeks back 10 s. The range allows up to 1 s of playback between
        // reading the position and the click.
        assertTrue(player.currentPosition - at in -10_000L..-9_000L)
        assertEquals(View.VISIBLE, f.binding.pre.visibility)
        assertEquals(View.VISIBLE, f.binding.tvPre10.visibility)
        ready(player)
        at = player.currentPosition
        f.binding.btnDimRight.performClick()
        // The right dim button seeks forward 10 s, with the same 1 s allowance.
        assertTrue(player.currentPosition - at in 10_000L..11_000L)
        assertEquals(View.VISIBLE, f.binding.next.visibility)

        // the rotation toggle asks for landscape; there the bars hide, and show again in portrait
        val activity = f.requireActivity()
        f.binding.btnRotation.performClick()
        // The toggle only requests landscape, so the test delivers the configuration change
        // itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        f.onConfigurationChanged(rotate(f.resources, Configuration.ORIENTATION_LANDSCAPE))
        assertEquals(R.drawable.btn_rotation_72, icon(f.binding.btnRotation))
        // In landscape the system bars show only transiently on swipe, and in portrait they return
        // to the default behavior.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
        f.onConfigurationChanged(rotate(f.resources, Configuration.ORIENTATION_PORTRAIT))
        assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, activity.window.insetsController!!.systemBarsBehavior)

        // behind the live window: reported, and the player starts over; another error shows the controls instead
        f.PlayerEventListener().onPlayerError(PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        idle()
        assertTrue(player.currentPosition < 5_000)
        // The error report names history_n_vod_error, the HISTORYROOM place and the video id
        // video-c2-h1.
        await { ApiServer.logEvents().any { it.contains("history_n_vod_error") && it.contains("HISTORYROOM") && it.contains("video-c2-h1") } }
        f.binding.btnPreviewDim.performClick()
        // btnPreviewDim hides the dim layer, so the next check can see another error bring it
        // back.
        assertEquals(View.GONE, f.binding.flDim.visibility)
        f.PlayerEventListener().onPlayerError(PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        // A bad HTTP status does not restart playback; it shows the controls instead.
        assertEquals(View.VISIBLE, f.binding.flDim.visibility)

        // back: the history again
        f.binding.btnBack.performClick()
        idle()
        // Back removes the player, and only the history remains in the sheet.
        assertEquals(listOf(CircleHistoryFragment::class.java), sheet.childFragmentManager.fragments.map { it.javaClass })
    }

    @Test
    fun theBackKeyInTheSheetsPlayerReturnsToTheList() {
        val (sheet, _) = embedded("c2")
        // The dialog's back key pops the player fragment rather than closing the sheet.
        sheet.requireDialog().onBackPressed()
        idle()
        assertEquals(listOf(CircleHistoryFragment::class.java), sheet.childFragmentManager.fragments.map { it.javaClass })
    }
}
