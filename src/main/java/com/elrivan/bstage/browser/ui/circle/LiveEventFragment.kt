package com.elrivan.bstage.browser.ui.circle

/**
 * The live area of a room whose live has ended (replay mode): the same frame as a live's, for a past live event;
 * the rotation it opens with is the screen's at that time.
 */
open class LiveEventFragment : LiveFragment()
