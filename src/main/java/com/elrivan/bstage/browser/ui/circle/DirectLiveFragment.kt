package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle

/** The live of a room streamed straight from its host, at url with token. */
class DirectLiveFragment : LiveFragment() {

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TOKEN = "token"

        @JvmStatic
        fun newInstance(url: String, token: String, previewMode: RoomState?, isPortrait: Boolean) =
            DirectLiveFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_TOKEN, token)
                    putString(ARG_PREVIEW_MODE, previewMode?.name)
                    putBoolean(ARG_IS_PORTRAIT, isPortrait)
                }
            }
    }

    val url: String
        get() = arguments?.getString(ARG_URL) ?: ""

    val token: String
        get() = arguments?.getString(ARG_TOKEN) ?: ""

    override val source: String
        get() = "$url?token=$token"
}
