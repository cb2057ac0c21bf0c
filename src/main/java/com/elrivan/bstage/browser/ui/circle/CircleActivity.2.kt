package com.elrivan.bstage.browser.ui.circle

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import com.elrivan.bstage.browser.network.data.AskAnythingCreatableResponse
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.sendbird.android.message.BaseMessage
import d3.CircleActivityBinding
import kotlin.math.max
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.ui.base.BaseActivity
import t3.ActionCallback
import t3.ChatFragment
import t3.CircleManager
import t3.CircleType
import t3.ChatFragment2
import com.elrivan.bstage.browser.util.DisplayUtils
import world.mnetplus.talk.aos.R

class CircleActivity(): BaseActivity(), View.OnClickListener {
    companion object {
        var currentStageInfo: WebStageInfo? = null
        var chatMode: Int = -1
        var currentBookmark: BookMarkViewItem? = null
    }

    private var isLoading: Boolean = false
    private var replyMessage: BaseMessage? = null
    private var emoticonLocked: Boolean = false
    private var isChatTogglePending: Boolean = false
    private var pendingCount: Int = 0

    private lateinit var binding: CircleActivityBinding

    private var chatHeight: Int = 0

    private var isReady: Boolean = false
    private var askAnythingResponse: AskAnythingCreatableResponse? = null
    private var chatUrl: String? = null
    private var chatAdapter: ChatFragment2? = null
    private var chatFragment: ChatFragment? = null
    private var isChatDisabled: Boolean = false
    private val isCompactMode: Boolean = false
    private var currentMode: CircleType? = null
    private var lastMode : CircleType? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var lastBannerType: Int = 0

    private lateinit var bluetoothPermissions: Array<String>
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    fun updateChatHeight() {
        // chatHeight is computed only once and cached; a zero value means it has not been measured
        // yet, so later calls reuse the first result even after rotation.
        if(chatHeight == 0) {
            DisplayUtils.log("updateChatHeight chatHeight = 0", "max")

            val sh = DisplayUtils.getScreenHeight(this)
            val sw = DisplayUtils.getScreenWidth(this)
            val bh = DisplayUtils.dpToPx(this, 68.0)
            val ch = DisplayUtils.dpToPx(this, 48.0)

            // Uses the longer screen side so the height is the same in portrait and landscape;
            // 68dp and 48dp are taken off before the 45% share, e.g. a 2400px longer side at
            // density 3 gives 2400-204-144=2052, so chatHeight=923.
            val height = max(sh, sw) - bh - ch

            chatHeight = height * 45 / 100

            DisplayUtils.log("chatHeight = $chatHeight", "max")
        }

        // The new height is applied only while the chat view reports visible, so a collapsed chat
        // keeps its collapsed height.
        if(chatAdapter?.isVisible() == true) {
            binding.chatContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                height = chatHeight
            }
        }

    }

    fun updateSendButtonVisibility() {
        // In chat mode 1 the send button is always hidden; otherwise it is only ever made visible
        // here, never hidden.
        if(chatMode == 1) {
            binding.btnSend.visibility = GONE
        } else {
            DisplayUtils.log("!binding.etChat.isFocused = ${!binding.etChat.isFocused}", "max")
            DisplayUtils.log("!isShowSelectedEmoticon() = ${!isOverlayVisible()}", "max")
            DisplayUtils.log("replyMessage = $replyMessage", "max")

            if (!binding.etChat.isFocused && !isOverlayVisible() && replyMessage == null) {
                binding.btnSend.visibility = VISIBLE
            }
        }
    }

    override fun isBackEnabled(): Boolean {
        return isCompactMode
    }

    override fun isTitleBarVisible(): Boolean {
        return false
    }

    fun setChatExpanded(isExpand: Boolean) {
        // A null chatAdapter counts as visible here, so collapse runs whenever isExpand is false
        // and the view is visible or missing; isExpand true always takes the open branch.
        if(chatAdapter?.isVisible() != false && !isExpand) {
            chatAdapter?.setVisible(false)
            binding.imgExpandChat.rotation = 180f // 화살표를 회전
            binding.chatTitle.text = getString(R.string.p00195)
            binding.llUserHelp.visibility = GONE

            try {
                // Logging failures, including a null logger instance, are swallowed so they never
                // interrupt the collapse.
                CircleLogger.getInstance()!!.logChatAction(CircleManager.getCircle(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark?.url ?: ""), "close", currentMode == CircleType.TypeChat)

            } catch(e: Exception) {

            }

            if(currentMode == CircleType.TypeChat) {
                val params = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                // Height 1 rather than 0 is used when collapsing, because a height of 0 is what
                // makes the expand branch below skip restoring chatHeight.
                params.height = 1
                binding.chatContainer.layoutParams = params
                binding.chatTitleContainer.setBackgroundColor(Color.TRANSPARENT)
                chatFragment?.toggleChatParticipantLayout(false)
            }

        } else {
            chatAdapter?.setVisible(true)
            binding.imgExpandChat.rotation = 0f
            binding.chatTitle.text = getString(R.string.p00194)
            binding.llUserHelp.visibility = VISIBLE

            // The "open" action is logged only when this call came from a toggle (isExpand false),
            // not when expansion is forced.
            if(!isExpand) {
                try {
                    CircleLogger.getInstance()!!.logChatAction(CircleManager.getCircle(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark?.url ?: ""), "open", currentMode == CircleType.TypeChat)

                } catch(e: Exception) {

                }
            }

            if(currentMode == CircleType.TypeChat && !isChatDisabled) {
                val params = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                // A height of 0 is left untouched here, so a container that toggleChatLayout has
                // zeroed stays zeroed until that toggle is reversed.
                if(params.height != 0) {
                    params.height = chatHeight
                    binding.chatContainer.layoutParams = params
                }
                binding.chatTitleContainer.setBackgroundResource(R.drawable.circle_chat_bg)
                chatFragment?.toggleChatParticipantLayout(true)
                chatFragment?.updateParentText()
            }
        }
    }

    fun updateEmoticonHeight() {
        // Two sevenths of the root height, e.g. a 2100px root gives 600px.
        val emoticonHeight = (binding.root.height / 7.0f * 2.0f).toInt()
        val keyboardHeight = getKeyboardHeight(this)
        val params = binding.emoticonContainer.layoutParams as ConstraintLayout.LayoutParams
        val isLandscape = DisplayUtils.isLandscape(this)
        DisplayUtils.log("updateEmoticonHeight $emoticonHeight, $keyboardHeight, $isLandscape", "max")

        // 가로모드이거나 계산된 높이가 키보드보다 낮으면 키보드 높이를 사용
        val height = if (DisplayUtils.isLandscape(this) || emoticonHeight <= keyboardHeight) keyboardHeight else emoticonHeight
        // The navigation bar height is added on top so the panel content is not hidden behind the
        // bar.
        params.height = DisplayUtils.getNavigationBarHeight(this) + height
        binding.emoticonContainer.layoutParams = params
    }

    override fun updateOrientationLayout() {
        DisplayUtils.log("onConfigurationUI start!!", "max")

        val isLandscape = DisplayUtils.isLandscape(this)

        if (isLandscape) {
            // 가로모드 처리
            if (currentMode == CircleType.TypeLiveParticipant && CircleManager.getInfo().lives?.get(0)?.screenOrientationType == "LANDSCAPE") {
                binding.btnOrientation.setImageResource(R.drawable.ic_pop_live_normalscreen) // 전체화면 해제 아이콘
                val params = binding.btnOrientation.layoutParams as ConstraintLayout.LayoutParams
                params.topToTop = ConstraintLayout.LayoutParams.UNSET // 상단 제약 해제
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                binding.btnOrientation.layoutParams = params
            }
        } else {
            // 세로모드 처리
            if(currentMode == CircleType.TypeLiveParticipant && CircleManager.getInfo().lives?.get(0)?.screenOrientationType == "LANDSCAPE"){
                binding.btnOrientation.setImageResource(R.drawable.ic_pop_live_fullscreen) // 전체화면 진입 아이콘
                // 16:9 video height from screen width, e.g. 1080px wide gives 607px; the button
                // sits 60dp above the bottom of the video.
                val videoHeight = DisplayUtils.getScreenWidth(this) * 9 / 16  // 실제 비디오 높이
                val minHeight = DisplayUtils.dpToPx(216)              // ConstraintLayout 최소 높이
                val params = binding.btnOrientation.layoutParams as ConstraintLayout.LayoutParams
                if(videoHeight > minHeight) {
                    params.topMargin = videoHeight - DisplayUtils.dpToPx(60)
                    params.topToTop = R.id.containerTop // 상단 제약을 다시 설정
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET // 하단 제약 해제
                }
                else {
                    // When the 16:9 height is below the 216dp minimum, the area uses a 296:375
                    // ratio of the width instead, e.g. 375px wide gives 296px.
                    val height296 = DisplayUtils.getScreenWidth(this) * 296 / 375
                    params.topMargin = height296 - DisplayUtils.dpToPx(60)
                    params.topToTop = R.id.containerTop // 상단 제약을 다시 설정
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET // 하단 제약 해제
                }

                binding.btnOrientation.layoutParams = params
            }
        }
    }

    fun toggleChatLayout(isHide: Boolean) {
        // emoticonLocked acts as a toggle: the first call collapses the chat header and list, the
        // next one restores them regardless of isHide.
        if(!emoticonLocked) {
            emoticonLocked = true

            if(isHide) {
                isChatTogglePending = true
            }

            val params = binding.chatTitleContainer.layoutParams as ConstraintLayout.LayoutParams
            // Height 0 with a top-to-top constraint lets the title collapse against containerTop.
            params.height = 0

            params.topToTop = R.id.containerTop  // 상단에 붙힘
            binding.chatTitleContainer.layoutParams = params

            val paramsChat = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
            paramsChat.height = 0

            // Both this value and Int.MIN_VALUE below are written to topToBottom; the restore
            // branch uses Int.MIN_VALUE to clear the constraint.
            paramsChat.topToBottom = 0

            binding.chatContainer.layoutParams = paramsChat
        } else {
            emoticonLocked = false

            if(isHide) {
                isChatTogglePending = false
            }

            val params = binding.chatTitleContainer.layoutParams as ConstraintLayout.LayoutParams
            params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            // Int.MIN_VALUE clears the top constraint that the collapse branch set.
            params.topToTop = Int.MIN_VALUE  // 상단 제약을 해제
            binding.chatTitleContainer.layoutParams = params

            val paramsChat = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
            // Restores the cached chatHeight, so updateChatHeight should have run first or the
            // list ends up 0px tall.
            paramsChat.height = chatHeight
            paramsChat.topToBottom = Int.MIN_VALUE

            binding.chatContainer.layoutParams = paramsChat

        }


    }

    /**
     * 드로어 상태에 따라 채팅 입력창 패딩과 첨부 버튼 노출을 조절
     */
    fun updateChatPadding(isDrawerOpen: Boolean, isCheck: Boolean = false) {
        if(chatMode == 1) {
            if(isDrawerOpen) {

                if(isCheck && currentMode == CircleType.TypeLiveHostStarted) {
                    // With isCheck set, padding is not changed here; the live check result arrives
                    // through ActionCallback with code 16.
                    viewModel.getLiveCheck(currentBookmark, CircleManager.getCircle().id, ActionCallback(this@CircleActivity, 16))
                } else if(currentMode == CircleType.TypeLiveHostStarted && askAnythingResponse?.creatable == false) {
                    // Pixels from dp with +0.5 rounding, e.g. 20dp at density 2.75 gives 55px.
                    val desiredMarginStartInPixels = (20 * resources.displayMetrics.density + 0.5).toInt()
                    binding.etChat.setPadding(desiredMarginStartInPixels, 0, (40 * resources.displayMetrics.density + 0.5).toInt(), 0)
                    binding.cameraContainer.visibility = GONE
                    binding.photoContainer.visibility = GONE
                } else {
                    // The larger 42dp start padding leaves room for the camera and photo buttons
                    // that are shown in this branch.
                    val desiredMarginStartInPixels = (42 * resources.displayMetrics.density + 0.5).toInt()
                    binding.etChat.setPadding(desiredMarginStartInPixels, 0, (40 * resources.displayMetrics.density + 0.5).toInt(), 0)

                    binding.cameraContainer.visibility = VISIBLE
                    binding.photoContainer.visibility = VISIBLE
                }

            } else {
                val desiredMarginStartInPixels = (20 * resources.displayMetrics.density + 0.5).toInt()
                binding.etChat.setPadding(desiredMarginStartInPixels, 0, (40 * resources.displayMetrics.density + 0.5).toInt(), 0)
                // Only the camera button is hidden when the drawer closes; photoContainer keeps
                // its last visibility.
                binding.cameraContainer.visibility = GONE
            }
        }
    }

}
