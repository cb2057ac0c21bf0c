package com.elrivan.bstage.browser.ui.circle

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.elrivan.bstage.browser.ui.base.BaseActivity
import circle.ChatFragment
import circle.ChatFragment2
import circle.CircleManager
import circle.CircleType
import circle.DirectLiveFragment
import circle.GuideDialogListener
import circle.LiveEventFragment
import circle.LiveFragment
import circle.PlaybackLiveEventFragment
import circle.PlaybackLiveFragment
import circle.PopGuideListener
import circle.RecordedLiveEventFragment
import circle.RoomState
import circle.RotationType
import circle.TopFragment
import com.elrivan.bstage.browser.network.data.CircleRoomPreviewResponse
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.sendbird.android.message.BaseMessage
import databinding.CircleActivityBinding
import dialog.GuideDialogFragment
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.prefs.PreferenceUtils
import com.elrivan.bstage.browser.util.DisplayUtils
import world.mnetplus.talk.aos.R

class CircleActivity : BaseActivity(), View.OnClickListener {
    companion object {
        var currentStageInfo: WebStageInfo? = null

        var chatMode: Int = 0
        var currentBookmark: BookMarkViewItem? = null
    }
    private lateinit var binding: CircleActivityBinding
    private var pendingCount: Int = 0
    private var chatHeight = 0
    private var usePlayback: Boolean = false

    private var isPrivateMessage: Boolean = false
    private var replyMessage: BaseMessage? = null
    private var currentTheme: String? = null
    private var roomPreview: CircleRoomPreviewResponse? = null
    private var chatUrl: String? = null
    private var roomTitle: String? = null
    private var chatToken: String? = null
    private var roomOwner: String? = null
    private var chatAdapter: ChatFragment2? = null
    private var chatFragment: ChatFragment? = null
    private var fragment: TopFragment? = null
    private var liveController: LiveFragment? = null
    private var chatState: LiveEventFragment? = null

    private var rotationType: RotationType = RotationType.Portrait

    private var currentMode: CircleType = CircleType.Chat

    private var lastMode: CircleType = CircleType.Chat


    private val pendingMessages = ArrayList<BaseMessage>()
    private var previewMode: RoomState? = null
    private var lastBannerType = 0
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable {
        binding.noticeLayout.visibility = View.GONE
    }
    private val hideRunnable2 = Runnable {
        binding.bannerLayout.visibility = View.GONE
    }




    /**
     * Switches the screen layout to the given mode and records the previous one. The top fragment
     * is shared by every mode, while the live and replay fragments are rebuilt or dropped per
     * mode; any mode not listed below leaves the common setup applied and changes nothing more.
     */
    fun updateMode(mode: CircleType, lastMode: CircleType) {

        // Cancels a pending notice hide so a mode switch does not hide the notice of the new
        // layout.
        try {handler.removeCallbacks(hideRunnable)} catch (e: Exception) { }
        this.currentMode = mode
        this.lastMode = lastMode
        try{
            // The chat list fragment is built once per activity and never when the room is in
            // Create preview state; room entry is logged in the same step, so the entry log fires
            // only the first time the adapter is created.
            if (previewMode != RoomState.Create && chatAdapter == null) {
                chatAdapter = ChatFragment2.newInstance(CircleManager.getCircleInfo().creatorId, CircleManager.getCircleData().chat.channelId ?: "")
                if(chatMode != 1) {

                    // chatMode 1 logs a stage entry, any other value a room entry; both pass the
                    // bookmark URL through formatUrl, and a missing bookmark URL becomes an empty
                    // string.
                    CircleLogger.getInstance().logRoomEntry(DisplayUtils.formatUrl(currentBookmark?.url ?: "", false, 6), CircleManager.getCircleInfo(), currentStageInfo, CircleManager.getCircleInfo())
                }else
                {
                    CircleLogger.getInstance().logStageEntry(DisplayUtils.formatUrl(currentBookmark?.url ?: "", false, 6), CircleManager.getCircleInfo(), currentStageInfo)
                }
            }
        }catch (e: Exception){
            // Chat setup and entry logging failures are ignored
        }


        // The top fragment is created once with the first mode, and later calls only push the new
        // mode to it.
        if (fragment == null) {
            fragment = TopFragment.newInstance(currentMode)
        }
        fragment?.updateMode(currentMode)
        // Chat height and overlay state are reset before the per mode branch, which then lays out
        // on top of them.
        updateChatHeight()
        hideLiveOverlays()
        updateBottomButtonIcons()
        binding.landscapeView.visibility = View.GONE

        when (currentMode) {
            CircleType.Chat -> {
                if (isInPictureInPictureMode) {
                    isPictureInPictureModeCheck()
                }
                chatAdapter?.setMessageListMode(1)

                fragment?.let { addFragmentToContainer(it, R.id.containerTop) }
                if (chatFragment == null) {
                    chatFragment = ChatFragment.newInstance(
                        CircleManager.getCircleInfo().creatorId,
                        CircleManager.getCircleData().chat.channelId,
                        CircleManager.getCircleData().theme ?: ""
                    )
                }
                chatFragment?.let { addFragmentToContainer(it, R.id.containerStarChat) }
                chatAdapter?.let { addFragmentToContainer(it, R.id.containerChat) }
                // Leaving for chat tears down the live and replay fragments and clears the
                // references, so the next PipMode or Replay builds fresh ones.
                liveController?.let { removeFragment(it) }
                liveController = null
                chatState?.let { removeFragment(it) }
                chatState = null
                binding.topContainer.visibility = View.VISIBLE
                binding.starChatContainer.visibility = View.VISIBLE
                binding.chatContainer.visibility = View.VISIBLE
                // An expanded chat gets the stored chatHeight; otherwise the container stays
                // attached but only one pixel tall instead of GONE, so the chat fragment stays in
                // the layout.
                if (chatAdapter?.isExpanded() == true) {
                    val layoutParamsBottom = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                    layoutParamsBottom.height = chatHeight
                    binding.chatContainer.layoutParams = layoutParamsBottom
                    binding.chatPanel.setBackgroundResource(R.drawable.circle_chat_bg)
                    chatFragment?.setExpanded(true)
                    chatFragment?.refresh()
                } else {
                    // Collapse the chat area to a single pixel
                    val layoutParamsBottom = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                    layoutParamsBottom.height = 1
                    binding.chatContainer.layoutParams = layoutParamsBottom
                    binding.chatPanel.setBackgroundColor(Color.TRANSPARENT)
                    chatFragment?.setExpanded(false)
                }
                val layoutParams = binding.chatPanel.layoutParams as ConstraintLayout.LayoutParams
                // 12dp in pixels
                val marginPx = (resources.displayMetrics.density * 12.0 + 0.5).toInt()
                layoutParams.marginStart = marginPx
                layoutParams.marginEnd = marginPx
                layoutParams.bottomMargin = marginPx
                binding.chatPanel.layoutParams = layoutParams
                binding.chatPanel.setPadding(0, 0, 0, 0)
                binding.inputBar.visibility = View.VISIBLE
                updateChatPadding(true, true)
                binding.bottomBar.visibility = View.GONE
                binding.divider.setBackgroundColor(getColor(R.color.always_black012_a))
                // In stage mode (chatMode 1) the action row is hidden.
                if (chatMode == 1) {
                    binding.actionLayout.visibility = View.GONE
                } else {
                    binding.actionLayout.visibility = View.VISIBLE
                }
                binding.actionIcon.imageTintList = ColorStateList.valueOf(getColor(R.color.always_black050_a))
                binding.actionText.setTextColor(getColor(R.color.light_mode_text_secondary_a))
                binding.viewAskQuestionShare.visibility = View.GONE
                if(chatMode == 1) {
                    // The pop guide is shown per stage and user while the stored flag is set
                    val bookmark = currentBookmark
                    // This throws if chatMode is 1 while currentBookmark is null, because the
                    // bookmark is force unwrapped.
                    val stage_id = bookmark!!.stageId ?: ""
                    val prefs = PreferenceUtils.getPreferences(this)
                    val user_id = currentStageInfo?.user?.id ?: ""
                    // The flag key joins the stage id and user id with no separator, and a missing
                    // flag counts as true, so the guide shows until something stores false for
                    // that key.
                    val lastShown = prefs.getBoolean("KEY_LAST_SHOW_POP_GUIDE" + stage_id+ user_id, true)
                    if (lastShown) {

                        GuideDialogFragment()

                        val dialog = GuideDialogFragment.newInstance(GuideDialogListener(this))

                        dialog.show(supportFragmentManager, "dialog_guide")


                    }
                }
            }
            CircleType.PipMode -> {
                chatAdapter?.setMessageListMode(2)

                // The live fragment is reused while it exists and only the container is re
                // attached; a Create preview streams from the preview values, and a joined room
                // streams from the chat user id and token.
                if (liveController == null) {
                    if (previewMode == RoomState.Create) {

                        // usePlayback picks playback from the preview endpoint, key and event id;
                        // otherwise the direct fragment is used, and any missing value becomes an
                        // empty string.
                        liveController = if (usePlayback) {
                            PlaybackLiveFragment.newInstance(
                                roomPreview?.endpoint ?: "",
                                roomPreview?.key ?: "",
                                roomPreview?.liveEventId ?: "",
                                previewMode,
                                rotationType == RotationType.Portrait
                            )
                        } else {
                            DirectLiveFragment.newInstance(
                                chatUrl ?: "",
                                chatToken ?: "",
                                previewMode,
                                rotationType == RotationType.Portrait
                            )
                        }

                    } else {
                        liveController = if (usePlayback) {
                            PlaybackLiveFragment.newInstance(
                                roomPreview?.endpoint ?: "",
                                roomPreview?.key ?: "",
                                roomPreview?.liveEventId ?: "",
                                previewMode,
                                rotationType == RotationType.Portrait
                            )
                        } else {
                            DirectLiveFragment.newInstance(
                                CircleManager.getCircleData().chat.userId,
                                CircleManager.getCircleData().chat.token,
                                previewMode,
                                rotationType == RotationType.Portrait
                            )
                        }

                    }
                }

                // PipMode hides every chat surface, leaving only the live container visible.
                liveController?.let { addFragmentToContainer(it, R.id.containerLive) }
                binding.topContainer.visibility = View.GONE
                binding.starChatContainer.visibility = View.GONE
                binding.chatContainer.visibility = View.GONE
                binding.chatPanel.setBackgroundColor(Color.TRANSPARENT)
                binding.inputBar.visibility = View.GONE
                updateChatPadding(false, false)
                binding.bottomBar.visibility = View.GONE
                binding.actionLayout.visibility = View.GONE
            }
            CircleType.PipOnly -> {
                chatAdapter?.setMessageListMode(2)

                fragment?.let { addFragmentToContainer(it, R.id.containerTop) }
                chatAdapter?.let { addFragmentToContainer(it, R.id.containerChat) }
                binding.topContainer.visibility = View.VISIBLE
                binding.starChatContainer.visibility = View.GONE
                binding.chatContainer.visibility = View.VISIBLE
                binding.chatPanel.setBackgroundColor(Color.TRANSPARENT)
                val layoutParams = binding.chatPanel.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.marginStart = 0
                layoutParams.marginEnd = 0
                layoutParams.bottomMargin = 0
                binding.chatPanel.layoutParams = layoutParams
                // 12dp in pixels
                val paddingPx = (resources.displayMetrics.density * 12.0 + 0.5).toInt()
                binding.chatPanel.setPadding(paddingPx,  0, paddingPx,  paddingPx)
                binding.inputBar.visibility = View.VISIBLE
                updateChatPadding(true, true)
                binding.bottomBar.visibility = View.VISIBLE
                binding.divider.setBackgroundColor(getColor(R.color.always_white012_a))
                binding.actionLayout.visibility = View.GONE
                if(chatMode == 1) {
                    // The pop guide is shown per stage and user while the stored flag is set
                    val bookmark = currentBookmark
                    val stage_id = bookmark!!.stageId ?: ""
                    val prefs = PreferenceUtils.getPreferences(this)
                    val user_id = currentStageInfo?.user?.id ?: ""
                    val lastShown = prefs.getBoolean("KEY_LAST_SHOW_POP_GUIDE" + stage_id+ user_id, true)
                    if (lastShown) {

                        GuideDialogFragment()

                        val listener = PopGuideListener(this)
                        // PipOnly builds the guide in pop install mode with a PopGuideListener,
                        // while Chat uses the listener-based factory; both use the tag
                        // "dialog_guide".
                        val dialog = GuideDialogFragment().apply {
                            popGuideListener = listener
                            isPopInstallMode = true
                        }

                        dialog.show(supportFragmentManager, "dialog_guide")


                    }
                }
            }
            CircleType.Replay -> {
                chatAdapter?.setMessageListMode(2)
                // Replay always replaces the event fragment, so the stream restarts from the
                // current first live entry and the current rotation.
                chatState?.let { removeFragment(it) }
               chatState = if (usePlayback) {
                   // Only the first live entry is used; a missing url or token becomes an empty
                   // string, giving "?token=" as the query.
                   val playbackUrl = CircleManager.getCircleData().lives?.get(0)?.playbackUrl ?: ""
                   val uri = "$playbackUrl?token=${CircleManager.getCircleData().lives?.get(0)?.token ?: ""}"
                   val rotation = rotationType
                   val endPoint = PlaybackLiveEventFragment.newInstance(uri, rotation)
                   endPoint

                } else {
                    // Without playback the recorded fragment gets the liveEventId of the first
                    // live entry in place of a URL.
                    val uri = CircleManager.getCircleData().lives?.get(0)?.liveEventId ?: ""
                    val rotation = rotationType
                    val endPoint2 = RecordedLiveEventFragment.newInstance(uri, rotation)

                    endPoint2

                }

                chatState?.let { addFragmentToContainer(it, R.id.containerLive) }

                fragment?.let { addFragmentToContainer(it, R.id.containerTop) }
                chatAdapter?.let { addFragmentToContainer(it, R.id.containerChat) }

               binding.topContainer.visibility = View.VISIBLE
               binding.starChatContainer.visibility = View.GONE
               binding.chatContainer.visibility = View.VISIBLE
               binding.chatPanel.setBackgroundColor(Color.TRANSPARENT)
               val layoutParams = binding.chatPanel.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.marginStart = 0
                layoutParams.marginEnd = 0
                layoutParams.bottomMargin = 0
                binding.chatPanel.layoutParams = layoutParams
                // 12dp in pixels
                val paddingPx = (resources.displayMetrics.density * 12.0 + 0.5).toInt()
                binding.chatPanel.setPadding(paddingPx,  0, paddingPx,  paddingPx)
                val layoutParamsBottom = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                layoutParamsBottom.height = chatHeight
                binding.chatContainer.layoutParams = layoutParamsBottom
                binding.inputBar.visibility = View.VISIBLE
                // The input bar is shown here, but chat padding is updated with both flags false,
                // unlike Chat and PipOnly.
                updateChatPadding(false, false)
                binding.bottomBar.visibility = View.VISIBLE
              binding.divider.setBackgroundColor(getColor(R.color.always_white012_a))
               binding.actionLayout.visibility = View.VISIBLE
               binding.actionIcon.imageTintList = ColorStateList.valueOf(getColor(R.color.always_white050_a))
               binding.actionText.setTextColor(getColor(R.color.dark_mode_text_secondary_a))
                // Only the exact string "LANDSCAPE" shows the landscape view; it was set to GONE
                // above for every other value.
                val mode = CircleManager.getCircleData().lives?.get(0)?.screenOrientationType
                if (mode == "LANDSCAPE") {
                   binding.landscapeView.visibility = View.VISIBLE
                }
                // The video layout is recomputed after the orientation view is set, so it sees the
                // final visibility.
                updateVideoLayout()
            }
            else -> {}
        }
    }


}
