/*
 * Gives the circle screen one object through which every view of its layout is reached. inflate
 * loads circle_activity with no parent and casts the root to ConstraintLayout. The constructor
 * then looks up each view by id once, as the properties initialise in declaration order. The
 * fields are grouped by area: the live video, the top controls, alerts and overlays, the chat
 * panel with its input and reply bar, the bottom bar, and the emoticon and sticker panel. The
 * second block only renames: each getter returns a field from the first block, so it does no
 * lookup of its own.
 */
package com.elrivan.bstage.browser.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.elrivan.bstage.browser.R

/**
 * CircleActivity's views (layout circle_activity), found by id: written by hand, as no data-binding generator runs
 * here. The screen names some views in several ways; those names are properties that return the same view.
 */
class CircleActivityBinding private constructor(val root: ConstraintLayout) {
    /**
     * Not a lookup: layoutRoot, rootLayout and root are one and the same object.
     */
    val layoutRoot: ConstraintLayout = root
    /**
     * Every field here is a non-null type, so the circle_activity layout is expected to contain
     * each of these ids.
     */
    val themeBackground: View = root.findViewById(R.id.themeBackground)
    val containerLive: View = root.findViewById(R.id.containerLive)
    val landscapeView: View = root.findViewById(R.id.landscapeView)
    val layoutRootInner: View = root.findViewById(R.id.layoutRootInner)

    /**
     * The top controls: the viewer count, rotation, extend and full-screen buttons, and the star
     * chat container.
     */
    val containerTop: View = root.findViewById(R.id.containerTop)
    val consControll: View = root.findViewById(R.id.consControll)
    val totalCount: TextView = root.findViewById(R.id.totalCount)
    val videoRotate: View = root.findViewById(R.id.videoRotate)
    val extendButton: View = root.findViewById(R.id.extendButton)
    val containerStarChat: View = root.findViewById(R.id.containerStarChat)
    val buttonFullScreen: ImageView = root.findViewById(R.id.buttonFullScreen)

    /**
     * Views that cover the video: the pause and live alerts, the network alert card, the reconnect
     * progress, the notice and banner, the dim behind the keyboard and a text overlay.
     */
    val layoutLivePause: View = root.findViewById(R.id.layoutLivePause)
    val layoutLiveAlert: View = root.findViewById(R.id.layoutLiveAlert)
    val tvLiveAlert: TextView = root.findViewById(R.id.tvLiveAlert)
    val layoutLiveNetworkAlert: CardView = root.findViewById(R.id.layoutLiveNetworkAlert)
    val clReconnectProgress: View = root.findViewById(R.id.clReconnectProgress)
    val noticeLayout: View = root.findViewById(R.id.noticeLayout)
    val bannerLayout: View = root.findViewById(R.id.bannerLayout)
    val vKeyboardBackgroundDim: View = root.findViewById(R.id.vKeyboardBackgroundDim)
    val viewOverlay: TextView = root.findViewById(R.id.viewOverlay)

    /**
     * The chat panel, from its title row down to the input bar with its camera, photo, emoticon
     * and send controls.
     */
    val chatPanel: View = root.findViewById(R.id.chatPanel)
    val chatTitleContainer: View = root.findViewById(R.id.chatTitleContainer)
    val layoutChatHidden: View = root.findViewById(R.id.layoutChatHidden)
    val chatTitle: TextView = root.findViewById(R.id.chatTitle)
    val imgExpandChat: ImageView = root.findViewById(R.id.imgExpandChat)
    val llUserHelp: View = root.findViewById(R.id.llUserHelp)
    val containerChat: View = root.findViewById(R.id.containerChat)
    val actionLayout: View = root.findViewById(R.id.actionLayout)
    val actionIcon: ImageView = root.findViewById(R.id.actionIcon)
    val actionText: TextView = root.findViewById(R.id.actionText)
    val viewAskQuestionShare: View = root.findViewById(R.id.viewAskQuestionShare)
    val layoutEmoticonPreview: View = root.findViewById(R.id.layoutEmoticonPreview)
    val imgEmoticonPreview: ImageView = root.findViewById(R.id.imgEmoticonPreview)
    val buttonSelectedEmoticonClose: View = root.findViewById(R.id.buttonSelectedEmoticonClose)
    val layoutReply: View = root.findViewById(R.id.layoutReply)
    val replyImage: ImageView = root.findViewById(R.id.replyImage)
    val replyLabel: TextView = root.findViewById(R.id.replyLabel)
    val replyText: TextView = root.findViewById(R.id.replyText)
    val buttonReplyClose: View = root.findViewById(R.id.buttonReplyClose)
    val divider: View = root.findViewById(R.id.divider)
    val inputContainer: View = root.findViewById(R.id.inputContainer)
    val inputBar: View = root.findViewById(R.id.inputBar)
    val layoutChatInput: LinearLayout = root.findViewById(R.id.layoutChatInput)
    val buttonPlus: ImageView = root.findViewById(R.id.buttonPlus)
    val cameraContainer: View = root.findViewById(R.id.cameraContainer)
    val photoContainer: View = root.findViewById(R.id.photoContainer)
    val etChat: EditText = root.findViewById(R.id.etChat)
    val emoticonButtonLayout: View = root.findViewById(R.id.emoticonButtonLayout)
    val buttonEmoticon: ImageView = root.findViewById(R.id.buttonEmoticon)
    val buttonChatSend: View = root.findViewById(R.id.buttonChatSend)
    val iconSend: View = root.findViewById(R.id.iconSend)
    val btnSend: View = root.findViewById(R.id.btnSend)

    /**
     * The bottom bar has its own emoticon button, buttonBottomEmoticon, which is a different view
     * from buttonEmoticon in the input bar.
     */
    val bottomBar: View = root.findViewById(R.id.bottomBar)
    val buttonBottomChat: ImageView = root.findViewById(R.id.buttonBottomChat)
    val buttonBottomEmoticon: View = root.findViewById(R.id.buttonBottomEmoticon)
    val buttonBottomPlus: View = root.findViewById(R.id.buttonBottomPlus)

    /**
     * The emoticon panel: the tab row with its plus icon, the empty-sticker text and the sticker
     * list inside a scroll view.
     */
    val emoticonContainer: View = root.findViewById(R.id.emoticonContainer)
    val rvEmoticonTab: RecyclerView = root.findViewById(R.id.rvEmoticonTab)
    val iconEmoticonTabPlus: View = root.findViewById(R.id.iconEmoticonTabPlus)
    val txtStickerEmpty: View = root.findViewById(R.id.txtStickerEmpty)
    val stickerScrollView: NestedScrollView = root.findViewById(R.id.stickerScrollView)
    val rvSticker: RecyclerView = root.findViewById(R.id.rvSticker)
    val emoticonPanel: View = root.findViewById(R.id.emoticonPanel)

    // the same views under the screen's other names
    val rootLayout get() = layoutRoot
    /**
     * An alias without a declared type takes the type of the field it returns. So liveContainer is
     * a plain View, while btnOrientation is an ImageView.
     */
    val liveContainer get() = containerLive
    val topContainer get() = containerTop
    val starChatContainer get() = containerStarChat
    val chatContainer get() = containerChat
    val btnOrientation get() = buttonFullScreen
    val layoutChatBackground get() = chatPanel
    val replyLayout get() = layoutReply
    /**
     * replyLayout and replyPreview both return the reply bar, layoutReply.
     */
    val replyPreview get() = layoutReply
    /**
     * overlay is the emoticon preview layout, not viewOverlay, the TextView of the same name
     * above.
     */
    val overlay get() = layoutEmoticonPreview
    val editInput get() = etChat
    /**
     * editInput and edtMessage are both the chat's EditText, etChat.
     */
    val edtMessage get() = etChat
    val btnPlus get() = buttonPlus
    val btnEmoticon get() = buttonEmoticon
    val emoticonButton get() = buttonEmoticon
    /**
     * Three names return buttonEmoticon; buttonBottomEmoticon has no alias.
     */
    val imageInputToggle get() = buttonEmoticon
    /**
     * layoutSend is buttonChatSend; iconSend and btnSend are separate views.
     */
    val layoutSend get() = buttonChatSend
    val btnChat get() = buttonBottomChat
    val layoutBottom get() = bottomBar
    val layoutEmoticon get() = emoticonContainer
    /**
     * layoutEmoticon and bottomPanel are both emoticonContainer, while panel and
     * layoutEmoticonPanel are the separate emoticonPanel.
     */
    val bottomPanel get() = emoticonContainer
    val layoutEmoticonPanel get() = emoticonPanel
    val panel get() = emoticonPanel
    val btnStickerStore get() = iconEmoticonTabPlus
    /**
     * emoticonPager is the sticker RecyclerView, rvSticker, despite its name.
     */
    val emoticonPager get() = rvSticker

    companion object {
        /**
         * With no parent, the root's layout attributes from the XML are not applied. The cast
         * fails at once if the layout's root is not a ConstraintLayout.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CircleActivityBinding =
            CircleActivityBinding(inflater.inflate(R.layout.circle_activity, null, false) as ConstraintLayout)
    }
}
