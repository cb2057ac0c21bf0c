package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elrivan.bstage.browser.databinding.FragmentCircleLiveBinding
import com.elrivan.bstage.browser.standin.VideoSurface
import com.elrivan.bstage.browser.ui.base.BaseFragment

/**
 * The live area of a room (containerLive): the frame that the stream's video plays in (the device's video
 * decoding: the VideoSurface stand-in). Subclasses keep their stream's values in the arguments, with the room state
 * that opened it and whether it started in portrait, and say what plays (source). updateRotation keeps the
 * screen's current rotation there too.
 */
open class LiveFragment : BaseFragment() {

    companion object {
        const val ARG_PREVIEW_MODE = "previewMode"
        const val ARG_IS_PORTRAIT = "isPortrait"
        const val ARG_ROTATION = "rotationType"
    }

    var binding: FragmentCircleLiveBinding? = null
        private set

    val previewMode: RoomState?
        get() = arguments?.getString(ARG_PREVIEW_MODE)?.let { RoomState.valueOf(it) }

    val isPortrait: Boolean
        get() = arguments?.getBoolean(ARG_IS_PORTRAIT, true) ?: true

    val rotationType: RotationType?
        get() = arguments?.getString(ARG_ROTATION)?.let { RotationType.valueOf(it) }

    /** The stream's video, while the view is there. */
    var video: VideoSurface? = null
        private set

    /** What the video plays. */
    open val source: String
        get() = ""

    open fun updateRotation(rotationType: RotationType?) {
        (arguments ?: Bundle().also { arguments = it }).putString(ARG_ROTATION, rotationType?.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentCircleLiveBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showStream(binding!!.liveFrame)
    }

    /** Plays [source] in [frame]. */
    open fun showStream(frame: FrameLayout) {
        video = VideoSurface(frame.context).also {
            frame.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            it.play(source)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        video?.release()
        video = null
        binding = null
    }
}
