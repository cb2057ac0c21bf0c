package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.elrivan.bstage.browser.R
import com.google.android.exoplayer2.ui.PlayerView

/**
 * The views of `activity_circle_v_o_d_player`, a recorded video's player (written by hand: no binding generator runs
 * here). CircleHistoryVodActivity and CircleHistoryVodFragment share it; the fragment names seven of the views
 * differently, and its names are the same views.
 */
class ActivityCircleVODPlayerBinding private constructor(
    private val rootView: View,
    val playerView: PlayerView,
    /** The controls; visible while they show. */
    val flDim: View,
    val backgroundDim: View,
    val clProgress: View,
    val progress: SeekBar,
    /** The elapsed time. */
    val totalTimeText: TextView,
    val totalDuration: TextView,
    val title: TextView,
    val backButton: View,
    val optionButton: View,
    val playPauseButton: ImageView,
    val pre: LottieAnimationView,
    val next: LottieAnimationView,
    val tvPre10: TextView,
    val tvNext10: TextView,
    val btnDimLeft: View,
    val btnDimRight: View,
    /** Shows the controls when they are hidden. */
    val btnCommonControlDim: View,
    /** Under the controls: hides them. */
    val btnPreviewDim: View,
    val btnRotation: ImageView
) : ViewBinding {
    val simpleExoPlayerView: PlayerView get() = playerView
    val sbCommonProgress: SeekBar get() = progress
    val tvPlayerCurrentPlayingTime: TextView get() = totalTimeText
    val tvPlayerTotalPlayingTime: TextView get() = totalDuration
    val tvPlayerCreatorName: TextView get() = title
    val btnBack: View get() = backButton
    val btnPlay: View get() = playPauseButton
    val ivBtnCommonPauseStart: ImageView get() = playPauseButton

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityCircleVODPlayerBinding {
            val root = inflater.inflate(R.layout.activity_circle_v_o_d_player, parent, attachToParent)
            fun <T : View> find(id: Int): T = root.findViewById(id)
            return ActivityCircleVODPlayerBinding(
                root, find(R.id.player_view), find(R.id.fl_dim), find(R.id.background_dim), find(R.id.cl_progress),
                find(R.id.progress), find(R.id.total_time_text), find(R.id.total_duration), find(R.id.title),
                find(R.id.back_button), find(R.id.option_button), find(R.id.play_pause_button), find(R.id.pre), find(R.id.next),
                find(R.id.tv_pre10), find(R.id.tv_next10), find(R.id.btn_dim_left), find(R.id.btn_dim_right),
                find(R.id.btn_common_control_dim), find(R.id.btn_preview_dim), find(R.id.btn_rotation)
            )
        }
    }
}
