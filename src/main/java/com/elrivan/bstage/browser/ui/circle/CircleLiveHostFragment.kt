package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import broadcast.LiveBroadcaster
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.databinding.FragmentCircleLiveHostBinding
import com.elrivan.bstage.browser.live.HealthCheckType
import com.elrivan.bstage.browser.network.data.CircleRoomPreviewResponse
import com.elrivan.bstage.browser.ui.dialog.CircleAlertDialog
import com.elrivan.bstage.browser.ui.dialog.NormalDialog
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.Timer

/**
 * The host's live screen (containerLive, from the preview on): the camera's preview from the broadcast (IVS or RTMP,
 * as the screen's isRtmp says) and the start button. Starting runs a health check first: a countdown of [limitMs]
 * in [step]s (HealthCheckTimerTask on [timer]); then, with a connection, the screen's startLive has the service
 * create or update the live, the camera streams where the service says (the view model's liveState; a created live
 * then goes on as after a mode change), and the live's
 * status is read each second (CircleLiveStatusTimerTask): its elapsed time, and the screen's network banners. On
 * the battery saver it asks to turn it off (NormalDialog, PowerSaveModeListener). Ending asks first, tells the
 * service and opens the finish screen. DirectLiveFragment and PlaybackLiveFragment are its two kinds.
 */
open class CircleLiveHostFragment : LiveFragment() {

    /** The health check's time so far, its tick and its length, in ms. */
    @Volatile
    var elapsedMs = 0
    val step = 1000
    val limitMs = 5000

    /** The health check's timer, while it counts down. */
    @Volatile
    var timer: Timer? = null

    /** The health of the status timer's last tick. */
    @Volatile
    var lastType: HealthCheckType? = null

    @Volatile
    private var broadcaster: LiveBroadcaster? = null
    private var statusTimer: Timer? = null
    private var hostBinding: FragmentCircleLiveHostBinding? = null
    private var isLive = false

    private val circleActivity: CircleActivity?
        get() = activity as? CircleActivity

    /** The host sees its camera's preview (added in onViewCreated), not a decoded stream. */
    override fun showStream(frame: FrameLayout) = Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as CircleActivity
        broadcaster = LiveBroadcaster(requireContext(), if (activity.isRtmp) "IVS" else "RTMP").also {
            binding?.liveFrame?.addView(it.previewView)
        }
        hostBinding = FragmentCircleLiveHostBinding.inflate(layoutInflater, view as ViewGroup, true).apply {
            hostStart.setOnClickListener { startHealthCheck() }
            hostEnd.setOnClickListener { confirmEnd() }
        }
        // Once the service has created or updated the live (it runs), the camera streams where it says.
        activity.getViewModel().liveState.observe(viewLifecycleOwner, ObserverFunctionAdapter { preview ->
            if (isLive && preview is CircleRoomPreviewResponse) broadcaster?.start(preview.endpoint ?: "", preview.key ?: "")
        })
        if (activity.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true) {
            NormalDialog.newInstance(
                getString(R.string.circle_power_save), getString(R.string.circle_power_save_confirm),
                getString(R.string.circle_alert_default_cancel), PowerSaveModeListener(this)
            ).show(parentFragmentManager, "power_save")
        }
    }

    override fun onDestroyView() {
        timer?.cancel()
        timer = null
        statusTimer?.cancel()
        statusTimer = null
        broadcaster?.release()
        broadcaster = null
        hostBinding = null
        super.onDestroyView()
    }

    /** The connection's health, as the broadcast measures the network. */
    fun currentHealthCheckType(): HealthCheckType = when (broadcaster?.network) {
        LiveBroadcaster.Network.GOOD -> HealthCheckType.HEALTHY
        LiveBroadcaster.Network.POOR -> HealthCheckType.UNSTABLE
        else -> HealthCheckType.DISCONNECTED
    }

    /** The room the live runs in. */
    fun currentSpaceId(): String? = CircleManager.roomInfo?.id

    private fun startHealthCheck() {
        hostBinding?.hostStart?.visibility = View.GONE
        elapsedMs = 0
        showCountdown()
        timer = Timer().apply { schedule(HealthCheckTimerTask(this@CircleLiveHostFragment), step.toLong(), step.toLong()) }
    }

    /** The health check's seconds left. */
    fun showCountdown() {
        hostBinding?.hostCountdown?.apply {
            text = ((limitMs - elapsedMs) / 1000).toString()
            visibility = View.VISIBLE
        }
    }

    /** The health check is over: with a connection the live starts, without one the host may try again. */
    fun onHealthCheckDone(type: HealthCheckType) {
        val binding = hostBinding ?: return
        binding.hostCountdown.visibility = View.GONE
        if (type == HealthCheckType.DISCONNECTED) {
            binding.hostStart.visibility = View.VISIBLE
            return
        }
        isLive = true
        binding.hostEnd.visibility = View.VISIBLE
        circleActivity?.startLive(CircleType.TypeLiveHost, null, null, previewMode ?: RoomState.ModeChange,
            CircleManager.roomInfo?.id, true, true) { if (previewMode == RoomState.Create) circleActivity?.showCreatedLive() }
        statusTimer = Timer().apply { scheduleAtFixedRate(CircleLiveStatusTimerTask(this@CircleLiveHostFragment), 0L, step.toLong()) }
    }

    /** The live's time since [since] (its last mode change), as hh:mm:ss. */
    fun showElapsed(since: Date) {
        val seconds = (System.currentTimeMillis() - since.time) / 1000
        hostBinding?.hostElapsed?.apply {
            text = String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            visibility = View.VISIBLE
        }
    }

    /** A healthy tick, on the status timer's thread: the network banners go, on the main thread. */
    fun handleHealthy() {
        activity?.runOnUiThread {
            circleActivity?.showBannerAlert(3, false)
            circleActivity?.showBannerAlert(4, false)
        }
    }

    /** The network is weak: the network banner shows. */
    fun showUnstable() {
        circleActivity?.showBannerAlert(4, false)
        circleActivity?.showBannerAlert(3, true, ContextCompat.getColor(requireContext(), R.color.circle_network_unstable))
    }

    /** The connection is gone: the reconnect progress shows. */
    fun showDisconnected() {
        circleActivity?.showBannerAlert(3, false)
        circleActivity?.showBannerAlert(4, true)
    }

    private fun confirmEnd() {
        val activity = circleActivity ?: return
        CircleAlertDialog.newInstance(getString(R.string.p00107), getString(R.string.p00108), getString(R.string.p00109), false) {
            val room = CircleManager.requireRoomInfo()
            broadcaster?.stop()
            // the finish screen gets the live's start and end as the service has them once it has ended
            val token = CircleManager.requireBaseInfo().chat.token
            activity.getViewModel().leaveHostRoom(CircleActivity.currentBookmark, room.id, token) { ended ->
                activity.navigateToFinish(ended?.startedAt ?: room.startedAt ?: room.createdAt ?: "",
                    ended?.finishedAt ?: Instant.now().toString(), false)
            }
        }.show(parentFragmentManager, "dialog_circle")
    }
}
