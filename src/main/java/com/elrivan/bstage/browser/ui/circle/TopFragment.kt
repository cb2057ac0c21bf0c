package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.databinding.FragmentCircleTopBinding
import com.elrivan.bstage.browser.ui.base.BaseFragment

/**
 * The room's top bar (containerTop): the room's title, its creator, the LIVE label in the live modes and, when the
 * room shows it, its participant count (the screen's latest), read from CircleManager's room and entrance each time
 * the bar is drawn.
 * The screen's mode is kept in the arguments; updateMode may come before the bar has a view.
 */
class TopFragment : BaseFragment() {

    companion object {
        private const val ARG_MODE = "mode"

        @JvmStatic
        fun newInstance(mode: CircleType) = TopFragment().apply {
            arguments = Bundle().apply { putString(ARG_MODE, mode.name) }
        }
    }

    var binding: FragmentCircleTopBinding? = null
        private set

    val mode: CircleType
        get() = arguments?.getString(ARG_MODE)?.let { CircleType.valueOf(it) } ?: CircleType.TypeChat

    /** The participant count shown: the room's at join, then as the screen hears it (null: the room's). */
    var participantCount: Int? = null
        set(value) {
            field = value
            showRoom()
        }

    fun updateMode(mode: CircleType) {
        (arguments ?: Bundle().also { arguments = it }).putString(ARG_MODE, mode.name)
        showRoom()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentCircleTopBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showRoom()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun showRoom() {
        val binding = binding ?: return
        val room = CircleManager.roomInfo
        binding.topTitle.text = room?.title ?: ""
        binding.topCreator.text = room?.creator?.nickname ?: ""
        binding.topLiveBadge.visibility =
            if (mode == CircleType.TypeChat || mode == CircleType.None) View.GONE else View.VISIBLE
        if (room != null && CircleManager.baseInfo?.showParticipantCount == true) {
            binding.topParticipantCount.text = getString(R.string.circle_top_participants, participantCount ?: room.participantCount)
            binding.topParticipantCount.visibility = View.VISIBLE
        } else {
            binding.topParticipantCount.visibility = View.GONE
        }
    }
}
