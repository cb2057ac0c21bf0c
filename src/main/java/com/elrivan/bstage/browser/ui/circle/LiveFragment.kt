package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elrivan.bstage.browser.databinding.FragmentCircleLiveBinding
import com.elrivan.bstage.browser.ui.base.BaseFragment

/**
 * The live area of a room (containerLive): the frame that the stream's view goes into; the player itself comes
 * with the video issue. Subclasses keep their stream's values in the arguments, with the room state that opened
 * it and whether it started in portrait. updateRotation keeps the screen's current rotation there too.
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

    open fun updateRotation(rotationType: RotationType?) {
        (arguments ?: Bundle().also { arguments = it }).putString(ARG_ROTATION, rotationType?.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentCircleLiveBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
