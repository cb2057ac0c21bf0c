package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle

/** A past live event played from its playback uri (its token in the query). */
class PlaybackLiveEventFragment : LiveEventFragment() {

    companion object {
        private const val ARG_URI = "uri"

        @JvmStatic
        fun newInstance(uri: String, rotation: RotationType) =
            PlaybackLiveEventFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URI, uri)
                    putString(ARG_ROTATION, rotation.name)
                }
            }
    }

    val uri: String
        get() = arguments?.getString(ARG_URI) ?: ""

    override val source: String
        get() = uri
}
