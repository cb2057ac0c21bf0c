/*
 * Plays a recorded history video in a full-screen player with tap-to-show controls, 10 second seek
 * buttons, a progress bar and an optional rotation button. onCreateView reads the history item and
 * wires the views. onStart builds a new player, adding a DRM configuration only for the
 * DRM_POP_ABR preset, and restores the saved position. onStop saves that state and releases the
 * player, so a player exists only between onStart and onStop. One main-thread handler runs both
 * the 200 ms progress loop and the 3 second auto-hide of the controls, and onDestroyView resets
 * the activity's orientation and system bars.
 */
package com.elrivan.bstage.browser.ui.circle

import android.animation.Animator
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.SeekBar
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.logging.SendLiveHostErrorLog
import com.elrivan.bstage.browser.databinding.ActivityCircleVODPlayerBinding
import com.elrivan.bstage.browser.network.data.CircleHistoryItem
import com.elrivan.bstage.browser.network.data.CircleRoomVodDRMData
import com.elrivan.bstage.browser.ui.base.BaseBindingFragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.elrivan.bstage.browser.util.SystemBarsHelper
import com.elrivan.bstage.browser.logging.DebugLog

class CircleHistoryVodFragment : BaseBindingFragment<ActivityCircleVODPlayerBinding>(R.layout.activity_circle_v_o_d_player), View.OnClickListener {

    /**
     * Must be set before onCreateView runs, which reads its video and creator; it is also read
     * when an error report is built.
     */
    lateinit var historyItem: CircleHistoryItem
    private lateinit var backPressCallback: OnBackPressedCallback

    /**
     * Only its token is used, placed in the DRM request data in onStart, so it must be set before
     * the fragment starts.
     */
    var drmData: CircleRoomVodDRMData? = null
    /**
     * Called both by system back and by btnBack; while the fragment is attached the enabled
     * callback takes every back press, so leaving the screen depends on this action.
     */
    var onBackPressedAction: (() -> Unit)? = null
    /**
     * Read only by updateRotationUi; when false the rotation button stays hidden in both
     * orientations.
     */
    var rotationEnabled = false

    private var player: ExoPlayer? = null
    /**
     * playbackPosition, windowIndex and playWhenReady are filled in onStop from the released
     * player and passed to the next player in onStart, so a stop and restart resumes in place.
     */
    private var playbackPosition = 0L
    private var windowIndex = 0
    private var dashPath: String = ""
    private var playWhenReady = true
    /**
     * True only when the video preset equals DRM_POP_ABR; it decides whether onStart attaches the
     * DRM configuration and which event name an error report uses.
     */
    private var isPopAbr: Boolean = false
    /**
     * Captured once in onCreateView from the activity's requested orientation; onDestroyView uses
     * it to choose which orientation and bar state to leave behind.
     */
    private var shouldRestorePortrait = true

    private val progressRunnable = Runnable {
        updateProgress()
    }

    private val hideControlsRunnable = Runnable {
        hideControls()
    }

    /**
     * Main-looper handler, because both runnables change views; each runnable is removed before it
     * is posted again, so only one copy of each is ever queued.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Updated only in onConfigurationChanged, so a rotation request from btnRotation takes effect
     * here once the configuration actually changes.
     */
    private var isPortrait = true

    override fun onAttach(context: Context) {
        super.onAttach(context)

        backPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressedAction?.invoke()
            }
        }

        // Registering with this fragment as lifecycle owner ties the callback to the fragment's
        // lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
        // In a sheet the back key reaches the sheet's dialog, not the activity: there too.
        ((parentFragment as? DialogFragment)?.dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(this, backPressCallback)
    }

    override fun onCreateView() {
        // Any requested orientation other than landscape, including unspecified, counts as
        // portrait to restore later.
        shouldRestorePortrait = requireActivity().requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // A missing video leaves an empty path; onStart still builds a media item from it.
        dashPath = historyItem.video?.dashPath ?: ""
        isPopAbr = historyItem.video?.preset == "DRM_POP_ABR"

        isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        binding.tvPlayerCreatorName.text = Extension.displayName(requireContext(), historyItem.creator)

        // When the seek-back animation ends, both it and its label are hidden, so a finished
        // animation leaves nothing on screen.
        binding.pre.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                binding.pre.visibility = View.GONE
                binding.tvPre10.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        binding.next.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                binding.next.visibility = View.GONE
                binding.tvNext10.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        Extension.setOnSafeClickListener(binding.btnDimLeft) {
            seekBackward()
        }

        binding.btnBack.setOnClickListener {
            onBackPressedAction?.invoke()
        }

        Extension.setOnSafeClickListener(binding.btnDimRight) {
            seekForward()
        }

        // Calling showControls after the toggle also restarts the 3 second auto-hide timer.
        binding.btnPlay.setOnClickListener {
            player?.let { exoPlayer ->
                exoPlayer.playWhenReady = !exoPlayer.playWhenReady
            }
            showControls()
        }

        binding.btnCommonControlDim.setOnClickListener {
            // flDim visibility is the single flag for whether controls are on screen; tapping the
            // dim area flips it.
            if (binding.flDim.visibility == View.VISIBLE) {
                hideControls()
            } else {
                showControls()
            }
        }

        binding.btnPreviewDim.setOnClickListener {
            hideControls()
        }

        binding.sbCommonProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only touches by the user seek; updateProgress sets progress from code, which
                // reports fromUser as false, so the progress loop never feeds back into seeking.
                if (fromUser) {
                    showControls()
                    player?.let { exo ->
                        val duration = exo.duration
                        // The bar spans 0..1000, so the target is (duration / 1000) * progress;
                        // for a 120000 ms video at progress 500 that is 120 * 500 = 60000 ms.
                        player?.let { it.seekTo(windowIndex, (duration / 1000) * progress) }
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { }
        })

        binding.btnRotation.setOnClickListener {
            requireActivity().requestedOrientation = if (isPortrait) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Sets the button and system bars for the starting orientation before any configuration
        // change arrives.
        updateRotationUi()
    }

    override fun onStart() {
        super.onStart()

        val customDataMap = hashMapOf("pallycon-customdata-v2" to drmData?.token.toString())

        val drmBuilder = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
        drmBuilder.setLicenseUri(Uri.parse(getString(R.string.circle_history_license_url)))
        drmBuilder.setLicenseRequestHeaders(ImmutableMap.copyOf(customDataMap))

        val mediaItemBuilder = MediaItem.Builder()
        mediaItemBuilder.setUri(Uri.parse(dashPath))
        if (isPopAbr) {
            mediaItemBuilder.setDrmConfiguration(drmBuilder.build())
        }

        val newPlayer = ExoPlayer.Builder(requireContext()).build()

        // The view is given the player only while the fragment is added; the player is still
        // created and kept in either case.
        if (isAdded) {
            binding.simpleExoPlayerView.player = newPlayer
        }

        // The listener is added before the media item and saved position are applied, so state
        // changes from this setup reach PlayerEventListener.
        player = newPlayer
        newPlayer.addListener(PlayerEventListener())
        player?.let { it.setMediaItems(ImmutableList.of(mediaItemBuilder.build())) }
        player?.playWhenReady = playWhenReady
        player?.let { it.seekTo(windowIndex, playbackPosition) }
        player?.prepare()
        if (playWhenReady) {
            player?.let { it.playWhenReady = true }
        }
    }

    override fun onStop() {
        super.onStop()

        // Stopping the progress loop and hiding controls first means no queued runnable touches a
        // released or null player.
        handler.removeCallbacks(progressRunnable)
        hideControls()
        player?.let { exo ->
            playbackPosition = exo.currentPosition
            windowIndex = exo.currentMediaItemIndex
            playWhenReady = exo.playWhenReady
            exo.release()
        }
        // Clearing the field makes every player?. call and updatePlayPauseIcon treat the fragment
        // as having no player until the next onStart.
        player = null
    }

    override fun onDetach() {
        super.onDetach()
        backPressCallback.remove()
    }

    override fun onClick(v: View?) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // In portrait the dim overlay is pushed below the status bar by its height; in landscape
        // it gets no top padding.
        binding.flDim.setPadding(0, if (portrait) Extension.getStatusBarHeight(requireActivity()) else 0, 0, 0)

        // Controls are shown only when the orientation actually flipped, not on other
        // configuration changes.
        if (isPortrait != portrait) {
            showControls()
        }

        // Stored before updateRotationUi because that method reads isPortrait to pick the icon and
        // bar state.
        isPortrait = portrait

        updateRotationUi()
    }

    override fun onDestroyView() {
        // Entered in portrait: restore portrait with bars shown and, outside dark mode, dark
        // status bar icons; entered in landscape: stay landscape with bars hidden.
        if (shouldRestorePortrait) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            showSystemBars(true)
        } else {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            hideSystemBars()
        }
        // Orientation and bars are reset while the view and activity are still reachable, before
        // the base class tears the view down.
        super.onDestroyView()
    }

    private fun updateRotationUi() {
        if (!rotationEnabled) {
            binding.btnRotation.visibility = View.GONE
        } else {
            binding.btnRotation.visibility = View.VISIBLE
            if (isPortrait) {
                binding.btnRotation.setImageResource(R.drawable.btn_rotation_48)
            } else {
                binding.btnRotation.setImageResource(R.drawable.btn_rotation_72)
            }
        }
        // Bars follow orientation on every call: shown in portrait without the light flag, hidden
        // in landscape.
        if (isPortrait) {
            showSystemBars(false)
        } else {
            hideSystemBars()
        }
    }

    private fun hideSystemBars() {
        // API 30 and later use the window insets controller; older versions fall back to the
        // deprecated system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requireActivity().window.insetsController?.hide(WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars())
            requireActivity().window.insetsController?.let { SystemBarsHelper.onBarsHidden(it) }
        } else {
            // IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and then hide again, and
            // the LAYOUT flags keep content laid out as if they were hidden.
            @Suppress("DEPRECATION")
            requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    // lightStatusBar: use dark status bar icons unless the device is in dark mode
    private fun showSystemBars(lightStatusBar: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requireActivity().window.insetsController?.show(WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars())
            requireActivity().window.insetsController?.let { SystemBarsHelper.onBarsShown(it) }
            val compat = WindowInsetsControllerCompat(requireActivity().window, requireActivity().window.decorView)
            compat.isAppearanceLightStatusBars = (lightStatusBar && !Extension.isDarkMode(requireContext()))
        } else {
            @Suppress("DEPRECATION")
            var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            if (lightStatusBar && !Extension.isDarkMode(requireContext())) {
                @Suppress("DEPRECATION")
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            @Suppress("DEPRECATION")
            requireActivity().window.decorView.systemUiVisibility = flags
        }
    }

    private fun seekBackward() {
        // A seek is only allowed once media is ready or has ended, so presses while buffering or
        // idle do nothing.
        if (
            player?.playbackState == Player.STATE_READY
            || player?.playbackState == Player.STATE_ENDED
        ) {
            player?.let { exoPlayer ->
                hideControls()
                player?.let { it.seekTo(exoPlayer.currentPosition - 10 * 1000) }
                // Cancelling before playing restarts the animation from the start when the button
                // is pressed again quickly.
                binding.pre.cancelAnimation()
                binding.pre.visibility = View.VISIBLE
                binding.pre.playAnimation()

                binding.tvPre10.visibility = View.VISIBLE
                binding.tvPre10.alpha = 1.0f
                // The label stays fully visible for 600 ms and then fades out over 700 ms, ending
                // transparent about 1300 ms after the press.
                binding.tvPre10.animate()
                    .setStartDelay(600)
                    .alphaBy(1.0f).alpha(0.0f)
                    .setDuration(700)
                    .start()
            }
        }
    }

    private fun seekForward() {
        if (
            player?.playbackState == Player.STATE_READY
            || player?.playbackState == Player.STATE_ENDED
        ) {
            player?.let { exoPlayer ->
                hideControls()
                player?.let { it.seekTo(exoPlayer.currentPosition + 10 * 1000) }
                // Restarts the forward animation; the listener added in onCreateView hides it and
                // its label when it ends.
                binding.next.cancelAnimation()
                binding.next.visibility = View.VISIBLE
                binding.next.playAnimation()

                binding.tvNext10.visibility = View.VISIBLE
                binding.tvNext10.alpha = 1.0f
                binding.tvNext10.animate()
                    .setStartDelay(600)
                    .alphaBy(1.0f).alpha(0.0f)
                    .setDuration(700)
                    .start()
            }
        }
    }

    /**
     * Seek animations and labels are hidden here so they never overlap the control overlay.
     */
    private fun showControls() {
        binding.flDim.visibility = View.VISIBLE
        binding.backgroundDim.visibility = View.VISIBLE
        binding.clProgress.visibility = View.VISIBLE

        binding.pre.visibility = View.GONE
        binding.next.visibility = View.GONE
        binding.tvPre10.visibility = View.GONE
        binding.tvNext10.visibility = View.GONE

        // Removing before posting restarts the 3000 ms countdown, so every interaction keeps the
        // controls up another 3 seconds.
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, 3000)
    }

    private fun hideControls() {
        // Cancelling the pending auto-hide keeps a stale runnable from running after a manual
        // hide.
        handler.removeCallbacks(hideControlsRunnable)
        binding.flDim.visibility = View.GONE
        binding.backgroundDim.visibility = View.GONE
        binding.clProgress.visibility = View.GONE

        binding.pre.visibility = View.GONE
        binding.next.visibility = View.GONE
        binding.tvPre10.visibility = View.GONE
        binding.tvNext10.visibility = View.GONE
    }

    private fun updateProgress() {
        // Removing first keeps a single loop when updateProgress is called from both the listener
        // and its own runnable.
        handler.removeCallbacks(progressRunnable)

        // progress is scaled to a range of 0..1000
        var scale = 1F
        player?.let {
            val duration = it.duration
            // A zero or negative duration leaves scale at 1.
            if (duration > 0) {
                scale = 1000F / duration
            }
        }
        val position = player?.currentPosition
        binding.sbCommonProgress.progress =
            if (position != null && position >= 0 && scale > 0F) (position * scale).toInt() else 0

        player?.let {
            binding.tvPlayerCurrentPlayingTime.text = Extension.formatPlayTime((it.currentPosition / 1000).toInt())
        }

        // Runs again every 200 ms until onStop removes the runnable.
        handler.postDelayed(progressRunnable, 200)
    }

    /**
     * Inner class so callbacks can reach the fragment's player field and views; it is added to
     * each new player in onStart.
     */
    inner class PlayerEventListener : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            DebugLog.logWithValue("exoplayer - onPlaybackStateChanged-", state, Extension)

            // READY sets the total time label and starts the progress loop; ENDED shows the
            // controls, which still auto-hide after 3 seconds.
            when (state) {
                Player.STATE_READY -> {
                    player?.let { exoPlayer ->
                        val duration = exoPlayer.duration
                        binding.tvPlayerTotalPlayingTime.text = Extension.formatPlayTime((duration / 1000).toInt())
                    }
                    updateProgress()
                    player?.let {
                        Extension.log("video::::size-" + it.videoSize.width + " / " + it.videoSize.height)
                    }
                }
                Player.STATE_ENDED -> {
                    showControls()
                }
            }
            updatePlayPauseIcon()
        }

        override fun onEvents(player: Player, events: Player.Events) {
            // The icon is refreshed when the playback state or the play-when-ready flag changes.
            if (
                events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED
                )
            ) {
                updatePlayPauseIcon()
            }

            // The progress refresh also covers is-playing changes, so the bar catches up at once
            // when playback resumes.
            if (
                events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED
                )
            ) {
                updateProgress()
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            updatePlayPauseIcon()
        }

        /**
         * Reports the error, then either recovers the player or shows controls so the user can
         * act.
         */
        override fun onPlayerError(error: PlaybackException) {
            val errorCode = error.errorCode

            try {
                Extension.log("exoplayer - onPlayerError-$errorCode / ${error.errorCodeName} / ${error.message}")

                val email = CircleActivity.currentStageInfo?.user?.email
                // A report is sent only when a signed-in user email is present; any exception
                // while sending is ignored so the recovery below still runs.
                if (!email.isNullOrEmpty()) {
                    SendLiveHostErrorLog()
                        .setEvent("onPlayerError", if (isPopAbr) "history_vod_error" else "history_n_vod_error")
                        ?.addParam("HISTORYROOM", "type")
                        ?.addParam(historyItem.video?.id ?: "", "videoId")
                        ?.addParam("$errorCode | ${error.errorCodeName}", "errorCode")
                        ?.addParam(error.message ?: "", "errorMessage")
                        ?.send()
                }
            } catch (e: Exception) {
            }

            // 1002: playback fell behind the live window, restart from the default position
            if (errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                player!!.seekToDefaultPosition()
                player!!.prepare()
            } else {
                updatePlayPauseIcon()
                showControls()
            }
        }
    }

    private fun updatePlayPauseIcon() {
        val exo = player
        // The pause icon shows only when a player exists, is neither ENDED nor IDLE and its playWhenReady
        // is true; in every other case, including no player after onStop, the play icon
        // shows.
        if (exo != null
            && exo.playbackState != Player.STATE_ENDED
            && exo.playbackState != Player.STATE_IDLE
            && exo.playWhenReady
        ) {
            binding.ivBtnCommonPauseStart.setImageResource(R.drawable.ic_pause_svg)
        } else {
            binding.ivBtnCommonPauseStart.setImageResource(R.drawable.ic_play_svg)
        }
    }

}
