package com.elrivan.bstage.browser.ui.circle

import android.animation.LayoutTransition
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.elrivan.bstage.browser.ui.base.BaseActivity
import com.elrivan.bstage.browser.network.log.SendData
import com.elrivan.bstage.browser.ui.circle.data.FireStoreAskData
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.WebViewFragment
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.google.firebase.firestore.ListenerRegistration
import com.sendbird.android.message.BaseMessage
import com.elrivan.bstage.browser.network.log.LogHelpers
import com.elrivan.bstage.browser.util.Constants
import databinding.CircleActivityBinding
import com.elrivan.bstage.browser.util.DisplayUtils
import java.util.Timer
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.logging.PlusButtonProps
import com.elrivan.bstage.browser.logging.StickerStoreButtonProps
import com.elrivan.bstage.browser.prefs.PreferenceUtils
import room.AskService
import room.ChatFragment
import room.ChatFragment2
import room.CircleManager
import room.CircleType
import room.RoomState
import sheet.WebViewBottomSheet
import com.elrivan.bstage.browser.common.Extension
import world.mnetplus.talk.aos.R

class CircleActivity : BaseActivity(), View.OnClickListener {

    private var isChatDisabled = false

    private var chatFragment: ChatFragment? = null
    private var chatAdapter: ChatFragment2? = null
    private var chatListener: ListenerRegistration? = null

    private val handler = Handler(Looper.getMainLooper())

    private var askService: AskService? = null
    private lateinit var binding: CircleActivityBinding

    private var currentMode: CircleType? = null
    private var lastMode: CircleType? = null
    private var previewMode: RoomState? = null

    private var chatUrl: String? = null
    private var roomOwner: String? = null
    private var inviteCode: String? = null
    private var roomTitle: String? = null
    private val instanceId = ""

    private var refreshTimer2: Timer? = null

    private var askData: FireStoreAskData? = null
    private var replyMessage: BaseMessage? = null

    private var isHostMode = false
    private var emoticonLocked = false

    private var pendingCount = 0
    private var isChatTogglePending = false

    private val lock = Any()

    private val isCompactMode:Boolean = false
    private var isLoading = false
    private val bluetoothPermissions = arrayOf<String>()
    private var isReady: Boolean = false

    companion object {
        var currentStageInfo: WebStageInfo? = null
        var currentBookmark: BookMarkViewItem? = null
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.buttonFullScreen -> {
                // Toggles between landscape and portrait only. Any other requested orientation,
                // including unspecified, switches to landscape.
                requestedOrientation =
                    if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        // 가로 모드 -> 세로 모드로 변경
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else {
                        // 세로 모드 -> 가로 모드로 변경
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
            }
            R.id.buttonPlus, R.id.buttonBottomPlus ->{
                hideKeyboard()

                // Both getInstance calls are force-unwrapped, so a null logger throws here before
                // any event is sent.
                val logger = CircleLogger.getInstance()!!
                val host = DisplayUtils.formatUrl(currentBookmark?.url ?: "")
                val stageInfo = currentStageInfo
                val roomInfo = CircleManager.getRoomInfo()
                val isLandscape = DisplayUtils.isLandscape(this)
                // The same event payload is built for the plus and sticker store buttons, with the
                // stage fields added only when a stage is known. An empty stageId or corporationId
                // is sent as an empty string.
                val sendData = LogHelpers.addCommonProps(
                    SendData(), "plusBtn", "SPACE"
                ).addProps(
                    PlusButtonProps(roomInfo, stageInfo, isLandscape)
                )
                if (stageInfo != null) {
                    val from = LogHelpers.applyStageInfo(sendData, stageInfo.stageInfo.stageId ?: "", stageInfo)
                    sendData.from = from ?: ""
                    sendData.corporationId = stageInfo.corporationId ?: ""
                }
                val sender = CircleLogger.getInstance()!!
                sender.send(
                    sendData,
                    LogHelpers.startLogUrl(sender, host, "/").append(logger.logPath).toString()
                )
                // The bookmark may be null here. The callback result is shown as a message on the
                // root view.
                viewModel.addBookmark(currentBookmark, CircleManager.getRoomInfo().id) {
                    Extension.showMessage(this, binding.root, it)
                }
            }

            R.id.buttonEmoticon, R.id.buttonBottomEmoticon -> {
                // Only the bottom emoticon button has to reveal the hidden input row first. The
                // top button is already inside the visible input row.
                if(v?.id == R.id.buttonBottomEmoticon){
                    // While loading, input is blocked. The message is skipped in
                    // picture-in-picture, where the window is too small to show it, and the
                    // handler returns before touching any view.
                    if(isLoading){
                        val root = binding.root
                        val message = getString(R.string.p00142)
                        if (!isInPictureInPictureMode) {
                            Extension.showMessage(this, root, message)
                        }
                        return
                    }
                    binding.layoutChatInput.visibility = View.VISIBLE
                    viewModel.chatInputVisible.h(true)
                }

                // isChatDisabled is true while the emoticon panel replaces the keyboard, so this
                // branch switches back to text input and the else branch switches to the panel.
                // Each branch flips the flag, so repeated taps alternate between the two.
                if (isChatDisabled) {
                    setEmoticonVisible(false, false)
                    isChatDisabled = false
                    binding.layoutChatInput.visibility = View.VISIBLE
                    binding.imageInputToggle.setImageResource(R.drawable.ic_circle_chat_emoticon)
                    viewModel.chatInputVisible.h(true)
                    binding.etChat.requestFocus()

                    val imm =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    // Focus is requested on the line above first, because showSoftInput has no
                    // effect on a view that is not focused.
                    imm.showSoftInput(binding.etChat, 0) // 1. show
                } else {
                    // Installing a LayoutTransition animates the size change of the input row
                    // while the panel opens.
                    binding.layoutChatInput.layoutTransition = LayoutTransition()

                    if(currentMode == CircleType.TypeChat) {
                        // The chat background and the fragment's emoticon mode change only in chat
                        // mode, only when emoticons are not locked, and only on the first open
                        // while the panel is hidden.
                        if (!emoticonLocked) {
                            if (!isPanelVisible()) {
                                val lp = binding.layoutEmoticonPanel.layoutParams as ConstraintLayout.LayoutParams
                                // Falls back to 800 px when no keyboard height has been saved, so
                                // the panel gets a height before the soft keyboard has ever been
                                // measured.
                                val height = PreferenceUtils.getPreferences(this).getInt("KEY_KEYBOARD_HEIGHT", 800)

                                // Subtracts the 182, 48 and 52 dp bars and the stored keyboard
                                // height from the display height. On a 2400 px screen at density 3
                                // with the 800 px fallback this gives 2400 - 546 - 144 - 156 - 800
                                // = 754 px. The result is only logged here; the panel height is
                                // set by updateEmoticonHeight below.
                                val calHeight = DisplayUtils.getDisplayHeight(this) -
                                        DisplayUtils.dpToPx(this, 182.0) -
                                        DisplayUtils.dpToPx(this,48.0) -
                                        DisplayUtils.dpToPx(this,52.0) -
                                        height

                                LogHelpers.logValue("height = ", calHeight, "max")

                                binding.layoutChatBackground.setBackgroundResource(R.drawable.circle_chat_bg)
                                chatFragment?.setEmoticonMode(true)
                            }
                        }
                    }
                    updateEmoticonHeight()

                    binding.layoutEmoticon.visibility = View.VISIBLE
                    binding.imageInputToggle.setImageResource(R.drawable.ic_circle_chat_keyboard)

                    showSystemBars()

                    binding.vKeyboardBackgroundDim.visibility = View.VISIBLE
                    isChatDisabled = true

                    val imm =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard is hidden, but focus stays on etChat so the cursor remains and
                    // the next toggle can show the keyboard again at once.
                    imm.hideSoftInputFromWindow(binding.etChat.windowToken, 0) // 1. hide
                    binding.etChat.requestFocus()
                }
                updateSendButtonVisibility()
            }

            R.id.buttonChatSend -> {
                sendChatMessage(); }
            R.id.buttonReplyClose -> {
                // Clearing the reply state also removes the reply icon drawn in the text field and
                // its padding, so the input text moves back to its normal start.
                replyMessage = null
                binding.layoutReply.visibility = View.GONE
                binding.etChat.setCompoundDrawables(null, null, null, null)
                binding.etChat.compoundDrawablePadding = 0
                updateChatPadding(true, false)
                updateSendButtonVisibility()
            }

            R.id.buttonSelectedEmoticonClose -> {
                resetPreview()
            }

            R.id.layoutChatHidden -> {
                setChatExpanded(false)
            }

            R.id.buttonBottomChat -> {
                if(isLoading){
                    val root = binding.root
                    val message = getString(R.string.p00142)
                    if (!isInPictureInPictureMode) {
                        Extension.showMessage(this, root, message)
                    }
                    return
                }
                binding.layoutChatInput.visibility = View.VISIBLE
                binding.imageInputToggle.setImageResource(R.drawable.ic_circle_chat_emoticon)
                viewModel.chatInputVisible.h(true)
                binding.etChat.requestFocus()

                val imm =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(binding.etChat, 0) // 1. show
                showSystemBars()
            }
            R.id.iconEmoticonTabPlus -> {
                // currentBookmark is force-unwrapped, so this button assumes a bookmark is always
                // set while the panel is shown.
                LogHelpers.logMessage("url = ", currentBookmark!!.url, "max")
                LogHelpers.logMessage("directUrl = ", currentBookmark!!.directUrl, "max")

                // Works on a copy, so the shared companion bookmark keeps its own directUrl.
                val bookMark = currentBookmark!!.copy()
                // The URL gets the theme value, the source type and the room id appended, so the
                // store page opens in the app's light or dark theme and can credit the room.
                bookMark.directUrl = DisplayUtils.formatUrl(bookMark.url) + Constants.THEME_PARAM + (if(DisplayUtils.isDarkMode(this)) "DARK" else "LIGHT") + "&sourceType=POP" + "&sourceId=" + CircleManager.getRoomInfo().id
                LogHelpers.logMessage("directUrl = ", bookMark.directUrl, "max")

                val fragment = WebViewFragment.newInstance(bookMark)
                // The sheet asks the fragment whether it can go back, so the back key moves
                // through web history before it closes the sheet.
                val sheet = WebViewBottomSheet(fragment) { fragment.canGoBack() }
                sheet.onBack = { fragment.goBack() }
                sheet.onDismiss = { fragment.onSheetDismissed() }
                sheet.show(supportFragmentManager, "bs_webview")

                val logger = CircleLogger.getInstance()!!
                val host = DisplayUtils.formatUrl(currentBookmark?.url ?: "")
                val stageInfo = currentStageInfo
                val roomInfo = CircleManager.getRoomInfo()
                val isChatMode = currentMode == CircleType.TypeChat
                val sendData = LogHelpers.addCommonProps(
                    SendData(), "goStickerStoreBtn", "SPACE"
                ).addProps(
                    StickerStoreButtonProps(roomInfo, stageInfo, isChatMode)
                )
                if (stageInfo != null) {
                    val from = LogHelpers.applyStageInfo(sendData, stageInfo.stageInfo.stageId ?: "", stageInfo)
                    sendData.from = from ?: ""
                    sendData.corporationId = stageInfo.corporationId ?: ""
                }
                val sender = CircleLogger.getInstance()!!
                // Unlike the plus button, this builds the path and sends it in one call through
                // appendAndSend.
                LogHelpers.appendAndSend(
                    LogHelpers.startLogUrl(sender, host, "/"),
                    logger.logPath,
                    sender,
                    sendData
                )
            }
        }
    }
}
