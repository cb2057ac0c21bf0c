package com.elrivan.bstage.browser.ui.circle

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelLazy
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elrivan.bstage.browser.network.data.CircleRoomPreviewResponse
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.ui.circle.data.FireStoreAskData
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.sendbird.android.message.BaseMessage
import d3.CircleActivityBinding
import java.util.Timer
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.ui.base.BaseActivity
import com.elrivan.bstage.browser.ui.base.BaseFragment
import t3.CircleManager
import t3.ChatFragment2
import t3.CircleType
import t3.LiveFragment
import t3.RoomState
import com.elrivan.bstage.browser.util.DisplayUtils

// This file shows part of the CircleActivity class. This part holds the screen's
// finish paths, panel and overlay checks, fragment helpers, chat sending and back handling.
// Members used here that are declared in other parts:
//   fun getViewModel(): SpaceWebViewModel
//   fun resetPreview()
//   fun updateChatPadding(Boolean, Boolean)
//   fun setEmoticonVisible(Boolean, Boolean)
//   fun hideSystemBars(Boolean)
//   fun leaveCircle(Boolean)
//   fun hideKeyboard()
//   fun updateMode(CircleType, CircleType)
//   fun showBannerAlert(Int, Boolean, Int?, String?)
class CircleActivity : BaseActivity(), View.OnClickListener {

    companion object {
        var currentBookmark: BookMarkViewItem? = null
        var currentStageInfo: WebStageInfo? = null

        var chatMode: Int = 0 // 1: 채팅모드
    }

    lateinit var binding: CircleActivityBinding
    private var selectedEmoticon: EmoticonResponseData.Item? = null
    private var replyMessage: BaseMessage? = null
    private var isCompactMode: Boolean = false
    private var lastRotationState: Int = 0
    private var isHostMode: Boolean = false
    private var roomOwner = ""
    private var roomTitle = ""
    private var chatUrl = ""
    private var inviteCode: String? = null
    private var roomPreview: CircleRoomPreviewResponse? = null

    private lateinit var instanceId: String
    private var currentMode: CircleType = CircleType.None
    private var lastMode: CircleType = CircleType.None

    private val viewModel = ViewModelLazy(
        SpaceWebViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory }
    )
    private var liveController : LiveFragment? = null
    private var chatAdapter : ChatFragment2? = null // 채팅 fragment
    private var emoticonLocked : Boolean = false // 이모지 고정 여부
    private var chatHeight: Int = 0 // 채팅바 높이값
    private var isChatDisabled = false // 채팅 비활성화 여부 (false: 활성화, true: 비활성화)
    private var messageList2: List<*>? = null
    private var refreshTimer2: Timer? = null
    private val handler: Handler = Handler(Looper.getMainLooper())

    lateinit var previewMode: RoomState

    private var lastBannerType: Int = 0 // 0: 기본값

    private var pendingCount = 0 // 예약 횟수
    var askData : FireStoreAskData? = null

    private var currentTheme = "mode" // 현재 테마 기본값
    private var isLoading = false
    /**
     * The refresh broadcast goes out only when lastBannerType is -1, so any finish path (back
     * press, finishWithTypeOne/Two, closeCurrentMode) triggers it once the banner type has been
     * set to -1.
     */
    override fun finish() {
        super.finish()

        if(lastBannerType == -1 ){
            sendRefreshBroadcast()
        }
    }

    private fun sendRefreshBroadcast() {
        // Sent through LocalBroadcastManager, so only receivers registered in this process with
        // this exact action string get it.
        val intent = Intent("bstage.browser.ACTION_WEBVIEW_REFRESH")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Writes finishType 1 into the activity's own launch intent and returns that intent as the
     * result, so the caller reads the extra from the result data.
     */
    private fun finishWithTypeOne() {
        intent.putExtra("finishType", 1)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun finishWithTypeTwo() {
        intent.putExtra("finishType", 2)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Anything other than GONE counts as open, so an INVISIBLE panel still makes back press take
     * the panel-closing branch.
     */
    private fun isPanelVisible(): Boolean = binding.panel.visibility != View.GONE
    /**
     * Unlike the panel check, only VISIBLE counts here; INVISIBLE reads as hidden.
     */
    private fun isOverlayVisible(): Boolean = binding.overlay.visibility == View.VISIBLE

    /**
     * Chooses by lastMode, not currentMode; with lastMode None the screen finishes, and a host
     * reconnect preview leaves the host room first.
     */
    private fun closeCurrentMode() {
        when (lastMode) {
            CircleType.None -> {
                // previewMode is lateinit, so reaching this branch before it is assigned throws.
                if (previewMode == RoomState.HostReconnect) {
                    getViewModel().leaveHostRoom(
                        CircleActivity.currentBookmark,
                        CircleManager.b().id,
                        CircleManager.a().chat.token
                    )
                }
                finish()
            }

            CircleType.TypeChat -> {
                // Portrait is restored before updateMode so the mode switch happens in portrait
                // layout.
                if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // 가로모드일 경우 다시 돌려놓음
                updateMode(lastMode,CircleType.None)
            }
            else -> {
            }
        }
    }

    private fun removeFragment(fragment: BaseFragment) {
        supportFragmentManager.commit {
            remove(fragment)
        }
    }

    private fun refreshParentActivity() {
        try {
            // Uses the fragment's host activity only while the fragment is still added;
            // requireActivity would throw otherwise, and any exception is swallowed by the catch
            // below.
            liveController?.let { fragment ->
                if (fragment.isAdded) {
                    val activity = fragment.requireActivity()
                    if (activity is CircleActivity) {
                        activity.showBannerAlert(
                            2,
                            false
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // 안전하게 예외 무시 (ClassCastException 등 방지)
        }
    }

    private fun addFragmentToContainer(fragment: BaseFragment, containerViewId: Int) {
        supportFragmentManager.commit {
            // add() stacks the fragment over whatever already sits in the container; calling it
            // twice with the same container keeps both.
            add(containerViewId, fragment) // 기존 프래그먼트 유지, 새로 추가
        }
    }

    private fun sendChatMessage() {
        // The text is read before the field is cleared at the end, so the send uses what was
        // typed.
        val text = binding.etChat.text.toString()
        chatAdapter?.send(text, replyMessage, selectedEmoticon)
        val isTabletMode = DisplayUtils.isTabletDevice(this)
        // With an emoticon selected, only the emoticon log is written, even if text was sent
        // alongside it.
        if (selectedEmoticon != null) {
            // ✅ 이모지 전송 로그
            val emoticon = selectedEmoticon
            CircleLogger.instance.logSendEmoticon(
                roomData = CircleManager.b(),
                stageInfo = CircleActivity.currentStageInfo,
                bookMarkUrl = DisplayUtils.formatUrl(
                    CircleActivity.currentBookmark?.url ?: "",
                    false,
                    6
                ),
                emoticonId = emoticon?.id.orEmpty(),
                setId = emoticon?.tabId.orEmpty(),
                isTabletMode = isTabletMode,
                isFullScreen = (currentMode == CircleType.TypeChat)
            )
        } else {
            // ✅ 일반 메시지 전송 로그
            CircleLogger.instance.logSendMessage(
                roomData = CircleManager.b(),
                stageInfo = CircleActivity.currentStageInfo,
                bookMarkUrl = DisplayUtils.formatUrl(
                    CircleActivity.currentBookmark?.url ?: "",
                    false,
                    6
                ),
                isTabletMode = isTabletMode,
                isFullScreen = (currentMode == CircleType.TypeChat)
            )
        }

        binding.etChat.setText("")

        /* ✅ 전송 후 이모티콘 버튼 표시 상태 갱신 */
        val hasFocus = binding.etChat.isFocused
        // After sending, the emoticon button follows focus: shown only while the input keeps
        // focus.
        if (hasFocus) {
            // 입력창이 포커스 상태면 이모티콘 버튼 표시
            binding.emoticonButton.visibility = View.VISIBLE
        } else {
            // 포커스 없으면 이모티콘 버튼 숨김
            binding.emoticonButton.visibility = View.GONE
        }

        // Reply state is cleared on every send, so a reply applies to one message only.
        replyMessage = null
        binding.replyPreview.visibility = View.GONE

        // ✅ 상단 Reply 아이콘 제거
        binding.etChat.setCompoundDrawables(null, null, null, null)
        binding.etChat.compoundDrawablePadding = 0

        // ✅ 패딩 재적용 (여백 원래대로 복원)
        updateChatPadding(true, false)

        resetPreview()

        // In chat mode (chatMode 1) focus and keyboard stay up so the user can keep typing; every
        // other mode collapses the input.
        if(chatMode != 1){
            // 채팅 아닌 모드일때만 키보드 내려가게
            binding.etChat.clearFocus()

            // ✅ 중요: 전송 후 채팅방 패널 높이 복원로직
            if (currentMode == CircleType.TypeChat && !emoticonLocked) {
                val layoutParams =
                    binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = chatHeight // 원래 저장해둔 chatHeight로 복원
                binding.chatContainer.layoutParams = layoutParams
            }
            setEmoticonVisible(true, true)
            isChatDisabled = false  // 채팅 활성화
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.etChat.windowToken, 0)
            // ✅ 키보드 배경 딤 숨김
            binding.vKeyboardBackgroundDim.visibility = View.GONE
        }
    }
    override fun onBackPressed() {
        // Back press closes in order: the input panel first, then the bottom panel, and only then
        // the screen itself, each step returning early.
        if (isPanelVisible()) {
            // ✅ 키보드 닫기 (포커스 제거)
            binding.etChat.clearFocus()

            if (currentMode == CircleType.TypeChat && !emoticonLocked) {
                val layoutParams =
                    binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = chatHeight // 원래 저장해둔 chatHeight로 복원
                binding.chatContainer.layoutParams = layoutParams
            }

            setEmoticonVisible(true, true)
            isChatDisabled = false  // 채팅 활성화
            // ✅ 키보드 배경 딤 숨김
            binding.vKeyboardBackgroundDim.visibility = View.GONE
            // 🎯 ✅ 가로 모드일 경우 전체 화면으로 전환
            val isTablet = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

            // On phones in landscape, system bars are hidden again once the input panel closes.
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !isTablet) {
                hideSystemBars(false)
            }
            return
        }
        if (binding.bottomPanel.visibility == View.VISIBLE) {
            hideKeyboard()
            return
        }
        // Only a live host closes through closeCurrentMode; every other mode leaves the circle.
        if (currentMode == CircleType.TypeLiveHost) {
            closeCurrentMode()
        }
        else {
            leaveCircle(false)
            // The back-press log is skipped in chat mode.
            if(chatMode != 1){
                CircleLogger.instance.logBackPress(
                    CircleManager.b(),
                    CircleActivity.currentStageInfo,
                    bookmarkUrl = DisplayUtils.formatUrl(CircleActivity.currentBookmark?.url ?: "", false, 6),
                    target = "backpress"
                )
            }
        }
    }
}
