package com.elrivan.bstage.browser.ui.circle

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.w0_2
import com.elrivan.bstage.browser.ui.base.BaseActivity
import com.elrivan.bstage.browser.network.log.SendData
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.elrivan.bstage.browser.network.log.LogHelpers
import dialog.CircleAlertDialog
import com.elrivan.bstage.browser.util.SystemBarsHelper
import java.util.Timer
import layouts.CircleActivityBinding
import com.elrivan.bstage.browser.logging.CaptureAlertProps
import com.elrivan.bstage.browser.logging.CaptureProps
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.prefs.PreferenceUtils
import room.ChatFragment2
import room.CircleListener
import room.CircleManager
import room.CircleType
import room.CircleViewModel
import room.LiveEventFragment
import room.LiveFragment
import room.RotationType
import com.elrivan.bstage.browser.util.AppState
import com.elrivan.bstage.browser.util.DisplayUtils
import world.mnetplus.talk.aos.R

class CircleActivity : BaseActivity(), View.OnClickListener {
    var emoticonLocked = false
    lateinit var binding: CircleActivityBinding
    var chatHeight = 0
    var isReady = false
    var messageList2: List<*>? = null
    var finishing = false
    var isPipOutPending = false
    var isPrivateMessage = false
    var timer: Timer? = null
    var count = 0
    var currentTheme: String? = null
    var chatAdapter: ChatFragment2? = null
    var liveController: LiveFragment? = null
    var chatState: LiveEventFragment? = null
    var isChatDisabled = false
    val viewModelLazy: w0_2
    val items: ArrayList<Any>
    val enabled: Boolean
    var rotationType: RotationType? = null
    var currentMode: CircleType? = null
    var previousMode: CircleType? = null
    val handler: Handler
    val listener: CircleListener

    override fun onScreenCaptureAlert() {
        if (CircleManager.isConnected()) {
            // Lazily creates the shared logger under a class lock so two threads cannot both
            // create one; the check repeats before the send below.
            synchronized(CircleLogger::class) {
                if (CircleLogger.instance == null) {
                    CircleLogger.instance = CircleLogger()
                }
            }
            val l = CircleLogger.instance!!
            // Host is taken from the current bookmark URL; a null bookmark yields an empty URL
            // rather than a crash.
            val host = DisplayUtils.formatUrl(currentBookmark?.url ?: "", false, 6)
            val roomInfo = CircleManager.getRoomInfo()
            val stageInfo = currentStageInfo
            val data = LogHelpers.addCommonProps(SendData(), "popCaptureAlert", "SPACE")
                .addProps(CaptureAlertProps(roomInfo, stageInfo))
            stageInfo?.let {
                // Origin and corporation are set only when stage info exists; without it the event
                // is sent with neither set.
                data.setFrom(LogHelpers.applyStageInfo(data, it.stageInfo.stageId ?: "", it) ?: "")
                data.setCorporationId(it.corporationId ?: "")
            }
            synchronized(CircleLogger::class) {
                if (CircleLogger.instance == null) {
                    CircleLogger.instance = CircleLogger()
                }
            }
            val sender = CircleLogger.instance
            // The log path is built from the host of the current bookmark URL, or from an empty
            // string when no bookmark is set.
            LogHelpers.appendAndSend(LogHelpers.startLogUrl(sender, host, "/"), l.logPath, sender, data)
        }
    }

    override fun onScreenCapture() {
        if (CircleManager.isConnected()) {
            synchronized(CircleLogger::class) {
                if (CircleLogger.instance == null) {
                    CircleLogger.instance = CircleLogger()
                }
            }
            val l = CircleLogger.instance!!
            val host = DisplayUtils.formatUrl(currentBookmark?.url ?: "", false, 6)
            val roomInfo = CircleManager.getRoomInfo()
            val stageInfo = currentStageInfo
            // Unlike the capture-alert event, this one is tagged as a SCREEN_CAPTURE custom action
            // sent to popCapture.
            val data = SendData()
                .setTypeCustomAction("SCREEN_CAPTURE")
                .setTo("popCapture")
                .setService("SPACE")
                .addProps(CaptureProps(roomInfo, stageInfo))
            stageInfo?.let {
                data.setFrom(LogHelpers.applyStageInfo(data, it.stageInfo.stageId ?: "", it) ?: "")
                data.setCorporationId(it.corporationId ?: "")
            }
            synchronized(CircleLogger::class) {
                if (CircleLogger.instance == null) {
                    CircleLogger.instance = CircleLogger()
                }
            }
            val sender = CircleLogger.instance
            LogHelpers.appendAndSend(LogHelpers.startLogUrl(sender, host, "/"), l.logPath, sender, data)
        }
    }

    override fun updateRotationUI() {
        DisplayUtils.log("updateRotationUI start!!", "max")
        updateOrientationLayout()

        // Full-screen layout applies only to landscape on phones; tablets in landscape keep the
        // portrait layout.
        val shouldWholeScreen = DisplayUtils.isLandscape(this) && !DisplayUtils.isTabletDevice(this)
        // The handler is only the receiver here, so the block runs synchronously and postDelayed
        // schedules on this handler.
        handler.run {
            if (shouldWholeScreen) {
                DisplayUtils.log("updateRotationUI SCREEN_ORIENTATION_LANDSCAPE", "max")
                hideSystemBars(true)
                binding.rootLayout.setPadding(0, 0, 0, 0)
                (binding.liveContainer.layoutParams as ConstraintLayout.LayoutParams).run {
                    G = null
                    height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    topMargin = 0
                    l = -1
                    binding.liveContainer.layoutParams = this
                }
                (binding.chatPanel.layoutParams as ConstraintLayout.LayoutParams).run {
                    // The chat panel is fixed at 365dp, and the input area is 389dp wide, in
                    // landscape.
                    width = DisplayUtils.dpToPx(365)
                    height = 0
                    j = R.id.containerTop
                    binding.chatPanel.layoutParams = this
                }
                (binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams).run {
                    // Hosts keep a full-height chat container; every other mode collapses it to a
                    // zero height driven by constraints.
                    when (currentMode) {
                        CircleType.TypeLiveHost, CircleType.TypeLiveHostStarted -> {
                            height = ConstraintLayout.LayoutParams.MATCH_PARENT
                        }

                        else -> {
                            i = 0
                            height = 0
                        }
                    }
                    binding.chatContainer.layoutParams = this
                }
                (binding.inputContainer.layoutParams as ConstraintLayout.LayoutParams).run {
                    width = DisplayUtils.dpToPx(389)
                    binding.inputContainer.layoutParams = this
                }
                liveController?.updateRotation(rotationType)
                chatState?.updateRotation(rotationType)
                // The emoticon panel is refreshed only if its pager already has an adapter.
                binding.emoticonPager.adapter?.let {
                    updateEmoticonPanel(false)
                }
                // System bars are hidden a second time after a delay, 300ms here and 100ms for
                // portrait, so the call lands after the rotation settles.
                postDelayed({
                    hideSystemBars(false)
                }, 300)
            } else {
                DisplayUtils.log("updateRotationUI SCREEN_ORIENTATION_PORTRAIT", "max")
                // From Android R the insets controller shows the bars; older versions use the
                // systemUiVisibility flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.insetsController?.apply {
                        show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                        SystemBarsHelper.configureInsetsController(this)
                    }
                } else {
                    // A light status bar, meaning dark icons, is requested only outside dark mode.
                    val flag = if (DisplayUtils.isDarkMode(this@CircleActivity)) {
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                    window.decorView.systemUiVisibility = flag

                }
                postDelayed({
                    hideSystemBars(false)
                }, 100)
            }
        }
    }

    fun finishCircle(safeToExit: Boolean) {
        val userType = CircleActivity.userType
        // Any user type other than 1 leaves the room and finishes at once with no confirmation;
        // the exit log is sent only when safeToExit is true.
        if (userType != 1) {
            getViewModel().leaveRoom(currentBookmark, CircleManager.getRoomInfo().id, CircleManager.getJoinInfo().chat.token)
            if (safeToExit) {
                synchronized(CircleLogger::class) {
                    if (CircleLogger.instance == null) {
                        CircleLogger.instance = CircleLogger()
                    }
                }
                val l = CircleLogger.instance!!
                val host = DisplayUtils.formatUrl(currentBookmark?.url ?: "", false, 6)
                l.sendExitLog(CircleManager.getRoomInfo(), currentStageInfo, host, AppState.screenName)
            }
            finish()
            return
        }

        val exit = {
            finish()
        }

        if (safeToExit) {
            exit()
        } else {
            // Only type 1 reaches this point, so the p00131 to p00133 strings are never chosen
            // here.
            val cancel = if (userType == 1) R.string.p00107 else R.string.p00131
            val end = if (userType == 1) R.string.p00108 else R.string.p00132
            val continu = if (userType == 1) R.string.p00109 else R.string.p00133

            // Closing is confirmed in a dialog, and only its confirm callback finishes the
            // activity.
            val dialog = CircleAlertDialog.newInstance(getString(cancel), getString(end), getString(continu), false) {
                exit()
            }

            dialog.confirmTextColor = DisplayUtils.toHexColor(ContextCompat.getColor(this, R.color.mode_text_red))
            dialog.cancelTextColor = DisplayUtils.toHexColor(ContextCompat.getColor(this, R.color.always_white100))
            dialog.show(supportFragmentManager, "dialog_circle")

        }
    }

    /** the value of showMenuType should be a value of [CircleType]. */
    fun switchMode(showMenuType: CircleType?, lastMode: CircleType, rotationType: RotationType) {
        // Only a switch from chat to live-host takes the first branch; every other pair falls back
        // to chat mode.
        when (Pair(showMenuType, lastMode)) {
            Pair(CircleType.TypeLiveHost, CircleType.TypeChat) -> {
                this.rotationType = rotationType
                // Once ready, the mode changes only after the server confirms the live start;
                // before that, it changes at once.
                if (isReady) {
                    getViewModel().requestLiveStart(currentBookmark) {
                        updateMode(showMenuType, lastMode)
                    }
                } else {
                    updateMode(showMenuType, lastMode)
                }
            }
            else -> {
                getViewModel().prepareChatMode(currentBookmark) {}
                // Chat mode is portrait only, so any other requested orientation is forced to
                // portrait.
                val isPortrait = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                if (!isPortrait) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                getViewModel().changeMode(
                    currentBookmark, CircleManager.getRoomInfo().id, "CHAT", CircleManager.getJoinInfo().chat.token, CircleManager.getJoinInfo().theme ?: "",
                    CircleManager.getJoinInfo().showParticipantCount, null, null, null, null) {
                    updateMode(showMenuType, lastMode)
                }
                // When not ready, the UI updates at once as well; when ready, it waits for the
                // changeMode callback.
                if (!isReady) {
                    updateMode(showMenuType, lastMode)
                }

                synchronized(CircleLogger::class) {
                    if (CircleLogger.instance == null) {
                        CircleLogger.instance = CircleLogger()
                    }
                }
                val l = CircleLogger.instance!!
                val host = DisplayUtils.formatUrl(currentBookmark?.url ?: "", false, 6)
                l.sendModeLog(CircleManager.getRoomInfo(), currentStageInfo, host, "CHAT", false)
            }
        }
    }

    fun checkPipOutFinish() {
        DisplayUtils.log("checkPipOutFinish $isPipOutPending", "pipss")
        // The pending flag is cleared first so that repeated calls start the finish screen at most
        // once.
        if (isPipOutPending) {
            isPipOutPending = false
            // The finishing flag stops a second CircleFinishActivity once finish is already under
            // way.
            if (finishing) return
            // Requires a current bookmark; a null one throws here.
            val bookMarkViewItem = currentBookmark!!
            val isHost = userType == 1
            val isPrivateMessage = isPrivateMessage
            val showParticipantCount = CircleManager.getJoinInfo().showParticipantCount ?: false
            startActivity(Intent(this, CircleFinishActivity::class.java).apply {
                putExtra("bookMarkViewItem", bookMarkViewItem)
                putExtra("isHost", isHost)
                putExtra("isPrivateMessage", isPrivateMessage)
                putExtra("showParticipantCount", showParticipantCount)
                putExtra("createTime", null as String?)
                putExtra("finishTime", null as String?)
            })
            finishing = true
            finish()
        }
    }

    fun clickAskFloatingButton() {
        DisplayUtils.log("clickAskFloatingButton", "max")
        // 진행자로 접속한 경우
        if (CircleManager.getJoinInfo().chat.userId == CircleManager.getRoomInfo().creatorId) {
            getViewModel().loadHostAskSummary(currentBookmark, CircleManager.getRoomInfo().id) { response ->
                showAskSummary(response, true)
            }
        }
        // 참여자로 접속한 경우
        else {
            getViewModel().loadUserAskSummary(currentBookmark, CircleManager.getRoomInfo().id) { response ->
                showAskSummary(response, false)
            }
        }
    }

    fun getKeyboardHeight(context: Context?): Int {
        // In landscape the height is read from the app-private preferences, defaulting to 180 run
        // through applyDimension; otherwise it comes from PreferenceStore with a default of 800.
        return if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            context!!.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                .getInt("KEY_LANDSCAPE_KEYBOARD_HEIGHT", DisplayUtils.dpToPx(180).toInt())
        } else PreferenceUtils.getPreferences(context!!).getInt("KEY_KEYBOARD_HEIGHT", 800)
    }

    fun getViewModel(): CircleViewModel {
        return viewModelLazy.value as CircleViewModel
    }

    fun hideLiveAlertLayouts() {
        binding.layoutLivePause.visibility = View.GONE
        binding.layoutLiveAlert.visibility = View.GONE
        binding.layoutLiveNetworkAlert.visibility = View.GONE
        binding.clReconnectProgress.visibility = View.GONE
    }

    fun hideKeyboard() {
        binding.etChat.apply {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
            clearFocus()
        }

        // In chat mode with an expanded chat list, the container returns to its saved chatHeight
        // after the keyboard is hidden, unless the emoticon panel is locked.
        if (currentMode == CircleType.TypeChat && !emoticonLocked) {
            if (chatAdapter?.isExpanded() == true) {
                binding.chatContainer.apply {
                    layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                        height = chatHeight
                    }
                }
            }
        }

        resetPreview()
        setEmoticonVisible(true, true)
        isChatDisabled = false
        binding.vKeyboardBackgroundDim.visibility = View.GONE
        // As with rotation, system bars are hidden again only in landscape on phones.
        if (DisplayUtils.isLandscape(this)) {
            if (!DisplayUtils.isTabletDevice(this)) {
                hideSystemBars(false)
            }
        }
    }

    companion object {
        /**
         * These are held in the companion, so their values outlive any one activity instance and
         * are shared between instances.
         */
        var currentStageInfo: WebStageInfo? = null
        var currentBookmark: BookMarkViewItem? = null
        var userType = 0

    }
}
