package com.elrivan.bstage.browser.ui.circle

import android.os.Bundle
import android.view.View

/**
 * The live area of a room whose live is watched (the viewer's mode): the same frame as a live's, for a live event;
 * the rotation it opens with is the screen's at that time. While its video is there, the screen may go into
 * picture-in-picture (CircleActivity.canEnterPip).
 */
open class LiveEventFragment : LiveFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? CircleActivity)?.canEnterPip = true
    }

    override fun onDestroyView() {
        (activity as? CircleActivity)?.canEnterPip = false
        super.onDestroyView()
    }
}
