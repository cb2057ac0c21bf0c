package com.elrivan.bstage.browser.ui.circle

import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elrivan.bstage.browser.ui.base.BaseActivity
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.sendbird.android.SendbirdChat
import com.elrivan.bstage.browser.config.RegionConfig
import databinding.CircleActivityBinding
import java.io.File
import java.util.Locale
import live.CircleCallback
import live.CircleManager
import live.CircleType
import live.InitCallback
import live.IvsLiveService
import live.LiveStateHandler
import live.ModeChangeHandler
import live.PresenceHandler
import live.RoomState
import live.RoomStateHandler
import live.RotationType
import live.RtmpLiveService
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.util.DisplayUtils
import util.InsetsListener
import util.SendbirdConnectCallback

class CircleActivity : BaseActivity(), View.OnClickListener {
    lateinit var binding : CircleActivityBinding
    override fun onCreateBase(st: Bundle?) {
        binding = CircleActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BaseActivity.applyRootInsets(this, binding.layoutRootInner)
        backEnabled = false
        createdAtMillis = System.currentTimeMillis()


        if(DisplayUtils.isTabletDevice(this)){
            binding.viewOverlay.visibility = View.VISIBLE
            binding.viewOverlay.setOnClickListener {
                leaveCircle(false)
            }
        }

        val countryCode = DisplayUtils.getCountryCode().lowercase(
            Locale.ROOT)
        RegionConfig.countryCode = countryCode
        binding.videoRotate.setOnClickListener{
            swapVideoContent(currentVideoView)
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        isPrivateMessage = intent?.getBooleanExtra("isPrivateMessage", false) ?: false
        if(isPrivateMessage) screenType = 3

        val type: Int = getIntent().getIntExtra("modeType", 0)
        // The "modeType" extra indexes CircleType by ordinal; a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException here, so the caller must send a valid ordinal. A
        // missing extra means ordinal 0.
        currentMode = CircleType.values()[type]

        // The "previewMode" extra is an ordinal into RoomState and defaults to 1 when missing. A
        // value outside the enum's range throws, as with modeType.
        previewMode = RoomState.values()[getIntent().getIntExtra("previewMode", 1)]

        ViewCompat.setOnApplyWindowInsetsListener(
            binding.layoutRoot as ViewGroup,
            InsetsListener{ top, bottom ->
                chatHeight = bottom
            }
        )

        binding.extendButton.setOnClickListener {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            // Each tap cycles Split → AllRemain → Remain → AllRemain. Split is reached again only
            // from a mode not listed here.
            screenMode = when (screenMode) {
                ScreenMode.Split -> ScreenMode.AllRemain
                ScreenMode.AllRemain -> ScreenMode.Remain
                ScreenMode.Remain -> ScreenMode.AllRemain
                else -> ScreenMode.Split
            }
            setScreenModeUI()
        }

        binding.editInput.setOnFocusChangeListener { view, hasFocus ->
            if(hasFocus){
                // firstChat makes the "first" log fire once per activity instance, on the first
                // focus of the input. Create is logged on every focus.
                if(firstChat){
                    CircleLogger.instance.first(CircleManager.circleId(), currentStageInfo, currentMode, isRtmp, isPrivateMessage)
                    firstChat = false
                }
                // The logged URL follows the video currently shown. View 2 maps to mUrl2 and any
                // other value maps to mUrl1.
                val url = if(currentVideoView == 2) mUrl2 else mUrl1
                if(DisplayUtils.VIEW_LOG) Log.d(
                    "max",
                    "첫채팅 / Chat log Create 안찍힐경우 \nmUrl1 = $mUrl1 \nmUrl2 = $mUrl2"
                )
                CircleLogger.instance.Create(CircleManager.circleId(), url, currentStageInfo, currentMode, isRtmp, false)
            } else{
                currentFocus?.let {
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                }
            }
        }
        binding.editInput.setOnEditorActionListener { _, actionId, _ ->
            binding.viewOverlay.visibility = View.GONE
            if(actionId == EditorInfo.IME_ACTION_DONE){
                var text = binding.editInput.text.toString()
                if (text.isNotBlank())
                    sendMessage(text, false)
                // The send button click also runs after an empty message, so its handling runs
                // either way. The editor action is consumed only for IME_ACTION_DONE.
                binding.layoutSend.performClick()
                true
            } else false
        }
        val editWatcher = AndroidTextWatcher{text, _, _ ->
            val removedText = removeSpecialCharacter(text)

            getViewModel().setLimitTextLength(removedText.count())
            getViewModel().setInputText(removedText)

            // The send icon is highlighted only when messageType is 0. Both highlights clear when
            // the filtered text is blank.
            if(removedText.isNotBlank()){
                binding.layoutSend.isSelected = true
                if(messageType == 0) binding.iconSend.isSelected = true
            }else{
                binding.layoutSend.isSelected = false
                binding.iconSend.isSelected = false
            }
        }
        binding.editInput.addTextChangedListener(editWatcher)

        getViewModel().modeChange.observe(this, ModeChangeHandler(this))

        getViewModel().isFullScreen.observe(this, CircleCallback {isFullScreen ->
            setFullScreen(isFullScreen)
        })

        getViewModel().liveStatusEvent.observe(this, CircleCallback{mode ->
            changeRoomState(mode)
        })

        getViewModel().totalCount.observe(this, CircleCallback {totalCount ->
            binding.totalCount.text = totalCount.toString()

            if(DisplayUtils.isTabletDevice(this)){
                CircleManager.instance?.callback?.onTotalCountUpdate(totalCount)
            }
        })

        getViewModel().roomState.observe(this, RoomStateHandler(this))

        getViewModel().participantEvent.observe(this, PresenceHandler(this))

        getViewModel().liveStatus.observe(this, LiveStateHandler(this))

        // The "rotationType" extra is an ordinal into RotationType and defaults to 2 when missing.
        rotationType = RotationType.values()[getIntent().getIntExtra("rotationType", 2)]
        if(currentMode == CircleType.TypeLiveHost && previewMode == RoomState.Create){
            sendbirdAppId = intent?.getStringExtra("sendbirdAppId")
            sendbirdUserId = intent?.getStringExtra("sendbirdUserId")
            chatToken = intent?.getStringExtra("sendbirdToken")
            roomTitle = intent?.getStringExtra("roomTitle")
            theme = intent?.getStringExtra("theme")
            showParticipantCount = intent?.getBooleanExtra("showParticipantCount", false)?: false
            livePlatformType = intent?.getStringExtra("roomLivePlatformType")
            // isRtmp is true when the platform type is "IVS", and that selects IvsLiveService
            // below. The flag name does not match the service it picks, so check both branches
            // before changing either one.
            isRtmp = livePlatformType == "IVS"

            if(rotationType == RotationType.Landscape){
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            askService = if(isRtmp){
                IvsLiveService()
            }else{
                RtmpLiveService()
            }
            DisplayUtils.log("roomLivePlatformType=$livePlatformType / isRtmp=$isRtmp", "max")
            // Missing intent extras become empty strings, so connect always receives non-null
            // values.
            val chatBaseUrl = this.sendbirdAppId ?: ""
            val userId = this.sendbirdUserId ?: ""
            val accessToken = this.chatToken ?: ""

            askService?.connect(
                this,
                chatBaseUrl,
                userId,
                accessToken,
                InitCallback(this),
                SendbirdConnectCallback(this, sendbirdUserId?: "", chatToken?: "")
                )
        }else{
            val isInitCircleBaseResponseData = baseInfo != null
            // This is checked only when baseInfo is set. The first live entry counts only when
            // getLives() is non-null, and get(0) throws if that list is empty.
            val isInitCircleConfiguration = isInitCircleBaseResponseData && (CircleManager.instance.getAvailableLiveRoomPlatformType() == "IVS" || CircleManager.instance.getLives()?.get(0)?.platformType == "IVS")
            livePlatformType = intent?.getStringExtra("roomLivePlatformType")
            // An explicit "IVS" extra or an IVS-based configuration both force the IVS service, so
            // the extra alone cannot turn it off.
            isRtmp = livePlatformType == "IVS" || isInitCircleConfiguration

            DisplayUtils.log("roomLivePlatformType=$livePlatformType / isRtmp=$isRtmp / isInitCircleBaseResponseData=$isInitCircleBaseResponseData", "max")

            askService = if(isRtmp){
                IvsLiveService()
            }else{
                RtmpLiveService()
            }

            // Entering a room needs baseInfo. Without it the screen finishes at once rather than
            // joining with no configuration.
            if(isInitCircleBaseResponseData) getViewModel().enterRoom(currentBookmark, "${CircleManager.instance.getId()?: ""}")
            else finishWithTypeTwo()
        }

        if(DisplayUtils.isTabletDevice(this)){
            binding.viewOverlay.text = "Chat Start! / isRtmp=$isRtmp"
        }
        loadStickers(true)
        // A theme that fails to apply is ignored, so the screen keeps its default colours instead
        // of failing to open.
        try {
            applyThemeColor(CircleManager.instance.getTheme() ?: "")
        } catch (_: Exception) { }

        // The receiver is registered here and unregistered in onDestroy. Both must use the same
        // LocalBroadcastManager instance.
        val filter = IntentFilter("bstage.browser.ACTION_STICKER_UPDATE").apply {
            addAction("bstage.browser.ACTION_PIP_END_MAXIMIZE")
            addAction("bstage.browser.ACTION_PIP_ACTIVITY_FINISH")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            handler.removeCallbacks(hideRunnable)
        } catch (e : Exception) { }
        try {
            handler.removeCallbacks(hideRunnable2)
        } catch (e : Exception) { }
        chatListener?.remove()
        presenceListener?.remove()
        pollTimer?.cancel()
        pollTimer = null
        refreshTimer?.cancel()
        askData = null
        // chatMode is a companion field, so it outlives this instance. Setting it to 3 here is
        // what other code sees after the screen is gone.
        chatMode = 3

        // The host creating a room and private-message sessions keep currentBookmark. Every other
        // session resets it to a placeholder with id -1 so later screens do not reuse a stale
        // bookmark.
        if(previewMode == RoomState.Create && currentMode == CircleType.TypeLiveHost || isPrivateMessage){

        } else {
            currentBookmark = BookMarkViewItem(-1, "", "", "")
        }

        // Deletion of the files in messageList holds the same lock as other users of that list. A
        // file that is missing or fails to delete is skipped without stopping the loop.
        synchronized(lock) {
            for (file: File in messageList) {
                try {
                    if (file.exists()) file.delete()
                } catch (ignore: Exception) { }
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver)
    }

    var isPaused = false
    override fun onPause() {
        super.onPause()
        isPaused = true
        // The poll timer is stopped while paused and restarted by startHeartbeatTimer in onResume,
        // but only when isPaused is set.
        pollTimer?.cancel()
        pollTimer = null
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if(isInPictureInPictureMode){
            DisplayUtils.log("pip 모드", "pipss")
            // SendbirdChat calls are guarded by isInitialized, since PiP can change before the
            // chat connection exists.
            if(SendbirdChat.isInitialized()){
                // Background detection is turned off in PiP so that the reduced window does not
                // count as the app going to background.
                SendbirdChat.setAutoBackgroundDetection(false)
                DisplayUtils.log("set autoBackgroundDetection false", "pipss")
            }
            binding.layoutRootInner.visibility = View.INVISIBLE
            if(DisplayUtils.isTabletDevice(this)){
                binding.viewOverlay.visibility = View.GONE
            }
            if (CircleManager.isActive()) CircleLogger.instance.logPipMode(CircleManager.circleId(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark?.url ?: ""), true)
        }else{
            DisplayUtils.log("앱 활성 모드 - ${lifecycle.currentState}", "pipss")
            if(SendbirdChat.isInitialized()){
                SendbirdChat.setAutoBackgroundDetection(true)
                DisplayUtils.log("set autoBackgroundDetection true", "pipss")
            }
            binding.layoutRootInner.visibility = View.VISIBLE
            if(DisplayUtils.isTabletDevice(this)) {
                binding.viewOverlay.visibility = View.VISIBLE
            }
            if (CircleManager.isActive()) CircleLogger.instance.logPipMode(CircleManager.circleId(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark?.url ?: ""), false)
            // Leaving PiP while only CREATED means the PiP window was dismissed rather than
            // expanded, so the circle is left. STARTED and RESUMED need no action.
            if(lifecycle.currentState == Lifecycle.State.CREATED){
                leaveCircle(true)
            }else if(lifecycle.currentState == Lifecycle.State.STARTED){
            }else if(lifecycle.currentState == Lifecycle.State.RESUMED){
            }
        }
    }

    override fun onResume() {
        super.onResume()
        launchFinishScreen()
        if(isPaused) {
            isPaused = false
            startHeartbeatTimer()
            // The short delay lets the input view settle after resume before the private message
            // layout is hidden over 500.
            binding.editInput.postDelayed({
                privateMessageLayoutHide(500)
            }, 10)
        }
    }

    override fun onStart() {
        super.onStart()
        launchFinishScreen()
    }

    companion object {
        /**
         * These companion fields are shared by every instance and live beyond this activity.
         * baseInfo must be set before launch for viewers to enter a room.
         */
        @JvmField var baseInfo: CircleBaseResponseData? = null
        @JvmField var createdAtMillis = 0L
        @JvmField var chatMode: Int = 0
        @JvmField var currentBookmark: BookMarkViewItem? = null
        @JvmField var currentStageInfo: WebStageInfo? = null
    }
}
