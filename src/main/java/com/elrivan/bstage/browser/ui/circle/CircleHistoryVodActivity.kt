/*
 * Plays one recorded circle video full screen. The item and a DRM token come from intent extras or
 * saved state in initUi; onStart builds a DASH media source whose license requests carry the token
 * and creates a new ExoPlayer; onStop records the resume point and releases the player. A
 * main-thread Handler runs two loops: updateProgress reposts itself every 200 ms to move the seek
 * bar and elapsed-time text, and showControls schedules hideControls 3 seconds later.
 * PlayerEventListener fills in the total-duration text, picks timeConvertType, refreshes the
 * play/pause icon and restarts the progress loop.
 */
package com.elrivan.bstage.browser.ui.circle

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar

import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.common.Extension.TimeConvertType
import com.elrivan.bstage.browser.databinding.ActivityCircleVODPlayerBinding
import com.elrivan.bstage.browser.network.data.CircleHistoryItem
import com.elrivan.bstage.browser.network.data.CircleRoomVodDRMData
import com.elrivan.bstage.browser.ui.base.BaseBindingActivity
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.common.collect.ImmutableMap
import com.google.gson.Gson

class CircleHistoryVodActivity :
    BaseBindingActivity<ActivityCircleVODPlayerBinding>(R.layout.activity_circle_v_o_d_player),
    View.OnClickListener {
    private lateinit var bookMarkViewItem: BookMarkViewItem
    private lateinit var historyItem: CircleHistoryItem
    /**
     * The item's DASH path, or empty when it has none. It is set in initUi and only read when
     * onStart builds the media item.
     */
    private var videoUrl = ""
    private var player: ExoPlayer? = null
    /**
     * Resume state written by onStop and replayed by onStart through seekTo and playWhenReady. The defaults
     * start a fresh activity at position 0 of window 0 with playback on.
     */
    private var position: Long = 0
    private var windowIndex = 0
    private var playWhenReady = true
    /**
     * The raw JSON text is kept so onSaveInstanceState can store it. drmData is the same text
     * parsed by Gson, and its token goes into the license request header.
     */
    private var drmToken: String? = null
    private var drmData: CircleRoomVodDRMData? = null

    private val progressRunnable = Runnable {
        updateProgress()
    }

    /**
     * Writes the seek bar as a per-mille fraction of the duration. If it is 120000 the scale is
     * 1000/120000, so a position of 60000 gives progress 500. If there is no player or the duration is not
     * positive, the scale stays 1 and a missing player gives 0.
     */
    private fun updateProgress() {
        binding.run {
            // Removing any pending run before reposting at the end keeps a single loop alive, even
            // though this method is also called from onEvents and STATE_READY.
            handler.removeCallbacks(progressRunnable)

            var duration = 1f
            player?.let {
                val totalDuration = it.duration
                if (totalDuration > 0) {
                    duration = 1000f / totalDuration
                }
            }
            val position = player?.let {
                val currentPosition = it.currentPosition

                if (currentPosition >= 0 && duration > 0) {
                    return@let (currentPosition * duration).toInt()
                }
                0
            } ?: 0
            progress.progress = position
            // current position
            player?.let {
                // Elapsed text uses the shape chosen at STATE_READY. A level above 0 adds minutes
                // and a level above 1 adds hours. For example, 3725 seconds with both levels gives
                // "01:02:05", while level 0 shows only "05".
                val second = (it.currentPosition / 1000).toInt()

                val totalProgress = binding.run {
                    String.format("%02d", second % 60).let { seconds ->
                        String.format("%02d", second / 60 % 60).let { minutes ->
                            var total = if (timeConvertType.level > 0) {
                                "$minutes:$seconds"
                            } else {
                                seconds
                            }
                            if (timeConvertType.level > 1) {
                                total = "${String.format("%02d", second / 60 / 60)}:$total"
                            }
                            total
                        }
                    }
                }
                this.totalTimeText.text = totalProgress
            }
            // Self-rescheduling every 200 ms; only onStop and the removal above stop the loop.
            handler.postDelayed(progressRunnable, 200)
        }
    }

    /**
     * Cancels any pending auto-hide first so a later timer cannot act on controls that are already
     * hidden.
     */
    private fun hideControls() {
        handler.removeCallbacks(hideControlsRunnable)
        binding.flDim.visibility = View.GONE
        binding.backgroundDim.visibility = View.GONE
        binding.clProgress.visibility = View.GONE
    }

    /**
     * Each call restarts the 3-second timer, so repeated touches or drags keep the controls
     * visible until 3 seconds after the last one.
     */
    private fun showControls() {
        binding.flDim.visibility = View.VISIBLE
        binding.backgroundDim.visibility = View.VISIBLE
        binding.clProgress.visibility = View.VISIBLE
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, 3000)
    }

    private val hideControlsRunnable = Runnable {
        hideControls()
    }

    /**
     * Declared after the runnables that use it. That order works because their bodies only touch
     * the handler when they run, after construction has finished.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun initUi(savedInstanceState: Bundle?) {
        hideSystemStatusNavigationBar(binding.flDim)

        // On recreation the saved bundle takes precedence over the intent. videoUrl is not saved,
        // so it is derived again from the restored historyItem.
        if (savedInstanceState != null) {
            (savedInstanceState.getSerializable("bookMarkViewItem") as? BookMarkViewItem)?.let {
                bookMarkViewItem = it
            }
            (savedInstanceState.getSerializable("historyItem") as? CircleHistoryItem)?.let {
                historyItem = it
            }
            historyItem.video?.dashPath.orEmpty().let {
                videoUrl = it
            }

            savedInstanceState.getString("token", null)?.let {
                drmToken = it
                drmData = Gson().fromJson(
                    it,
                    CircleRoomVodDRMData::class.java
                )
            }

        } else {
            // Each extra is read on its own and cast with as. A value of the wrong type throws
            // ClassCastException, and a missing extra leaves the field at its previous value.
            intent?.let {
                val item = it.getSerializableExtra("bookMarkViewItem")
                if (item != null) {
                    bookMarkViewItem = item as BookMarkViewItem
                }
            }

            intent?.let {
                val item = it.getSerializableExtra("historyItem")
                if (item != null) {
                    historyItem = item as CircleHistoryItem
                    videoUrl = historyItem.video?.dashPath.orEmpty()
                }
            }

            intent?.let {
                val token = it.getStringExtra("token")
                if (token != null) {
                    drmToken = token
                    drmData = Gson().fromJson(
                        token,
                        CircleRoomVodDRMData::class.java
                    )
                }
            }
        }
        // Records the starting orientation so onConfigurationChanged can tell a real rotation from
        // other configuration changes.
        isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Keeps the display awake while this activity's window is shown, including while paused.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        with(binding) {
            title.text = historyItem.creator?.nickname.orEmpty()
            backButton.setOnClickListener {
                finish()
            }
            optionButton.setOnClickListener {
                finish()
            }
            // Branches on playWhenReady: when it is true it pauses, otherwise it plays and prepares
            // (a player that stopped on an error goes again). The icon itself is updated later by the listener's onEvents.
            playPauseButton.setOnClickListener {
                player?.let {
                    if (it.playWhenReady) {
                        it.playWhenReady = false
                        it.pause()
                    } else {
                        it.playWhenReady = true
                        it.prepare()
                    }
                }
            }
            progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only drags by the user seek. The progress writes from updateProgress also
                    // land here, but with fromUser false, so they do not seek back into the
                    // player.
                    if (fromUser) {
                        showControls()
                        player?.let {
                            // Maps the per-mille bar back to a position by dividing the duration by 1000
                            // with Long division, then multiplying by progress. With 120000 and
                            // progress 500 this gives 120 * 500 = 60000, sought in the stored
                            // windowIndex.
                            val totalDuration = it.duration
                            player?.let { exoPlayer ->
                                val currentPosition = totalDuration / 1000 * progress
                                exoPlayer.seekTo(windowIndex, currentPosition)
                            }
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

            })
        }
    }

    private var isPortrait = true
    /**
     * In portrait the control overlay is padded down by the status bar height; in landscape the
     * padding is 0. Controls reappear only when the orientation actually flips, not on other
     * configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val portrait = (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        binding.flDim.setPadding(0, if (portrait) Extension.getStatusBarHeight(this) else 0, 0, 0)
        if (isPortrait != portrait) showControls()
        isPortrait = portrait
    }

    override fun onDestroy() {
        hideSystemStatusNavigationBarComplete()
        super.onDestroy()
    }

    // Clicks are handled by the listeners set in initUi.
    override fun onClick(v: View) {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("historyItem", historyItem)
        outState.putSerializable("bookMarkViewItem", bookMarkViewItem)
        // Stored as a Serializable but read back with getString in initUi. That works because the
        // stored object is a String.
        outState.putSerializable("token", drmToken)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The app's versionName is placed in the user agent, falling back to "?" if the package
        // lookup throws NameNotFoundException.
        val userAgent =
            "example.vodplayer.talk.aos/${
                try {
                    packageManager.getPackageInfo(
                        packageName,
                        0
                    ).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    "?"
                }
            } (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2.19.1"

        // The bandwidth meter is attached as a transfer listener. With reset-on-network-change
        // turned off, its estimate carries over when the network type changes.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setTransferListener(
                DefaultBandwidthMeter.Builder(this)
                    .setResetOnNetworkTypeChange(false)
                    .build()
            )

        // Every license request sends drmData's token in a custom header. If no token was
        // supplied, drmData is null and the header value is the text "null".
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(videoUrl))
            .setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(getString(R.string.circle_history_license_url))
                    .setLicenseRequestHeaders(
                        ImmutableMap.of(
                            "pallycon-customdata-v2",
                            drmData?.token.toString()
                        )
                    )
                    .build()
            )
            .build()

        val mediaSource =
            DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)

        // A new player is built on every start, because onStop releases and clears the previous
        // one. The built-in controller is turned off since this activity draws its own controls.
        val player =
            ExoPlayer.Builder(this).build()
        binding.playerView.player = player
        binding.playerView.useController = false
        this.player = player

        // The listener is attached before the source is set, so the first state changes already
        // update the icon and duration text.
        player.addListener(PlayerEventListener())

        player.setMediaSource(mediaSource)
        player.playWhenReady = playWhenReady

        // Resumes at the window and position captured by onStop, or at 0 on the first start.
        player.seekTo(windowIndex, position)
        player.prepare()

        if (playWhenReady) {
            player.play()
        }
    }

    /**
     * Stops the progress loop and hides the controls first, then reads the position, item index and playWhenReady into the
     * resume fields before the player is released and dropped.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(progressRunnable)
        hideControls()
        player?.let {
            position = it.currentPosition
            windowIndex = it.currentMediaItemIndex
            playWhenReady = it.playWhenReady
            it.release()
        }
        player = null
    }

    companion object {

        const val DEFAULT_FLAG = 0

        /**
         * The stop icon appears only while a player exists, its state is neither ENDED nor IDLE,
         * and playWhenReady is true; every other case shows the play icon.
         */
        private fun updatePlayPauseIcon(activity: CircleHistoryVodActivity) {
            activity.player.let {
                if (it != null && it.playbackState != Player.STATE_ENDED && it.playbackState != Player.STATE_IDLE && it.playWhenReady) {
                    activity.binding.playPauseButton.setImageResource(R.drawable.icon_stop)
                } else {
                    activity.binding.playPauseButton.setImageResource(R.drawable.icon_play)
                }
            }
        }
    }

    private inner class PlayerEventListener : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // Only this error code takes the recovery path. Every other error just refreshes the
            // icon and shows the controls so the user can act.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // Jump back to the default position of the current item and prepare again.
                player!!.run {
                    seekToDefaultPosition(
                        currentMediaItemIndex
                    )
                }
                player!!.prepare()

            } else {
                updatePlayPauseIcon(this@CircleHistoryVodActivity)
                showControls()
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            updatePlayPauseIcon(this@CircleHistoryVodActivity)
        }

        /**
         * At READY the total-duration text is built and timeConvertType is chosen. For example,
         * 3725 seconds gives "01:02:05" and HOURS, 95 seconds gives "01:35" and MINUTES, and 42
         * seconds gives "42" and SECONDS. updateProgress then formats elapsed time with the same
         * shape.
         */
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_ENDED -> {
                    showControls()
                }
                Player.STATE_READY -> {
                    player?.let {
                        binding.totalDuration.text = binding.run {
                            (it.duration / 1000).toInt().let { totalSeconds ->
                                val minutes = totalSeconds / 60 % 60
                                val hours = totalSeconds / 60 / 60
                                var total = String.format("%02d", totalSeconds % 60)
                                if (minutes > 0 || hours > 0) {
                                    total = "${String.format("%02d", minutes)}:$total"
                                }
                                if (hours > 0) {
                                    total = "${String.format("%02d", hours)}:$total"
                                }
                                timeConvertType = if (hours > 0) {
                                    TimeConvertType.HOURS
                                } else if (minutes > 0) {
                                    TimeConvertType.MINUTES
                                } else {
                                    TimeConvertType.SECONDS
                                }
                                total
                            }
                        }
                    }
                    updateProgress()
                }
                else -> {}
            }
            updatePlayPauseIcon(this@CircleHistoryVodActivity)
        }

        /**
         * The icon follows state and play-when-ready changes. The progress loop is also restarted
         * when the is-playing flag changes, so the bar catches up as soon as playback resumes.
         */
        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED
                )
            ) {
                updatePlayPauseIcon(this@CircleHistoryVodActivity)
            }
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED
                )
            ) {
                updateProgress()
            }
        }
    }
    /**
     * Stays SECONDS until the first READY state. Until then, updateProgress shows only a two-digit
     * seconds count.
     */
    private var timeConvertType : TimeConvertType = TimeConvertType.SECONDS
}
