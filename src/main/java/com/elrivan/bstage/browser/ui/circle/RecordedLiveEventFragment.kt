package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle

/**
 * A past live event played from its recording, found by its liveEventId: showStream puts the recording's player in
 * liveFrame.
 */
class RecordedLiveEventFragment : LiveEventFragment() {

    companion object {
        private const val ARG_LIVE_EVENT_ID = "liveEventId"

        @JvmStatic
        fun newInstance(liveEventId: String, rotation: RotationType) =
            RecordedLiveEventFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LIVE_EVENT_ID, liveEventId)
                    putString(ARG_ROTATION, rotation.name)
                }
            }
    }

    val liveEventId: String
        get() = arguments?.getString(ARG_LIVE_EVENT_ID) ?: ""

    override val source: String
        get() = liveEventId
}
