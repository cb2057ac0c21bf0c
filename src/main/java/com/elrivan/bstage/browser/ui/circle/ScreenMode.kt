package com.elrivan.bstage.browser.ui.circle

/**
 * How CircleActivity shares the screen between the video and the chat: Split, the video in its place beside the
 * chat; AllRemain, the chat over the full video; Remain, the video alone.
 */
enum class ScreenMode {
    Split, AllRemain, Remain
}
