package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle

/** The live of a room played from its playback endpoint with its key, for the live event liveEventId. */
class PlaybackLiveFragment : LiveFragment() {

    companion object {
        private const val ARG_ENDPOINT = "endpoint"
        private const val ARG_KEY = "key"
        private const val ARG_LIVE_EVENT_ID = "liveEventId"

        @JvmStatic
        fun newInstance(endpoint: String, key: String, liveEventId: String, previewMode: RoomState?, isPortrait: Boolean) =
            PlaybackLiveFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ENDPOINT, endpoint)
                    putString(ARG_KEY, key)
                    putString(ARG_LIVE_EVENT_ID, liveEventId)
                    putString(ARG_PREVIEW_MODE, previewMode?.name)
                    putBoolean(ARG_IS_PORTRAIT, isPortrait)
                }
            }
    }

    val endpoint: String
        get() = arguments?.getString(ARG_ENDPOINT) ?: ""

    val key: String
        get() = arguments?.getString(ARG_KEY) ?: ""

    val liveEventId: String
        get() = arguments?.getString(ARG_LIVE_EVENT_ID) ?: ""

    /** The endpoint with its key, as the live's playback. */
    override val source: String
        get() = "$endpoint/$key"
}
