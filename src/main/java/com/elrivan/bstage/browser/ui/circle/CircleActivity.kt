package com.elrivan.bstage.browser.ui.circle


import android.Manifest
import android.animation.LayoutTransition
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Rational
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.commit
import androidx.fragment.app.commitNow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.elrivan.bstage.browser.common.AesUtil
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.config.ConfigPrefs
import com.elrivan.bstage.browser.config.RegionConfig
import com.elrivan.bstage.browser.databinding.CircleActivityBinding
import com.elrivan.bstage.browser.logging.CaptureAlertProps
import com.elrivan.bstage.browser.logging.CaptureProps
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.logging.PlusButtonProps
import com.elrivan.bstage.browser.logging.StickerStoreButtonProps
import com.elrivan.bstage.browser.network.data.AskAnythingCreatableResponse
import com.elrivan.bstage.browser.network.data.AskAnythingUserSummaryResponse
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomPreviewResponse
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.network.data.StickerDetailResponse
import com.elrivan.bstage.browser.network.data.Status
import com.elrivan.bstage.browser.network.data.StickerListResponse
import com.elrivan.bstage.browser.network.log.LogHelpers
import com.elrivan.bstage.browser.network.log.SendData
import com.elrivan.bstage.browser.prefs.PreferenceUtils
import com.elrivan.bstage.browser.prefs.StickerPrefs
import com.elrivan.bstage.browser.ui.base.BaseActivity
import com.elrivan.bstage.browser.ui.base.BaseFragment
import com.elrivan.bstage.browser.ui.bottomsheet.WebViewBottomSheet
import com.elrivan.bstage.browser.ui.circle.data.EmoticonMessageData
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.circle.data.FileMessageData
import com.elrivan.bstage.browser.ui.circle.data.FireStoreAskData
import com.elrivan.bstage.browser.ui.circle.data.FirestoreData
import com.elrivan.bstage.browser.ui.dialog.AskDialog
import com.elrivan.bstage.browser.ui.dialog.BaseDialog
import com.elrivan.bstage.browser.ui.dialog.CircleAlertDialog
import com.elrivan.bstage.browser.ui.dialog.GuideDialogFragment
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.WebViewFragment
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.elrivan.bstage.browser.util.AppState
import com.elrivan.bstage.browser.util.BottomNotice
import com.elrivan.bstage.browser.util.Constants
import com.elrivan.bstage.browser.util.DisplayUtils
import com.elrivan.bstage.browser.util.SystemBarsHelper
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app
import com.google.gson.Gson
import com.sendbird.android.SendbirdChat
import com.sendbird.android.message.BaseMessage
import java.io.File
import java.text.DecimalFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import world.mnetplus.talk.aos.R

/**
 * 채팅 및 라이브스트리밍을 제어하는 메인 액티비티
 **/
class CircleActivity : BaseActivity(), View.OnClickListener {

    /**
     * These are held in the companion, so their values outlive any one activity instance and
     * are shared between instances.
     * baseInfo must be set before launch for viewers to enter a room.
     */
    companion object {
        const val REQUEST_CODE = 0x52

        /**
         * Shared with every instance: 1 selects host-side behaviour in this class (3 s heartbeat,
         * hidden send button, pop guide, camera and photo buttons through updateChatPadding, no
         * picture-in-picture), and any other value selects the viewer side. onDestroy puts it back
         * to 3, so a value chosen for one screen does not reach the next launch.
         */
        var chatMode = 3
        // the room and its entrance are CircleManager's (the launcher sets baseInfo before starting the screen)
        var roomInfo: CircleRoomInfoResponseData?
            get() = CircleManager.roomInfo
            set(value) { CircleManager.roomInfo = value }
        var themeColor = "#007AFF"

        var backgroundColor = "#ffffff"

        /**
         * Stage context passed into every log call and read for the user's language (sticker
         * requests) and user id (sticker order, hidden stickers, guide flag); each read here
         * checks it for null first.
         */
        var currentStageInfo : WebStageInfo? = null
        var baseInfo: CircleBaseResponseData?
            get() = CircleManager.baseInfo
            set(value) { CircleManager.baseInfo = value }
        /**
         * Bookmark of the stage the room belongs to; every view model request here is sent with
         * it. onDestroy puts back this placeholder (id -1, empty strings), except when a host was
         * creating a live or the screen was a private conversation.
         */
        var currentBookmark = BookMarkViewItem(-1,"","","")
        /**
         * Set again to the current time each time onCreateBase runs.
         */
        var createdAtMillis = System.currentTimeMillis()
        /**
         * Read by finishCircle: 1 takes the host exit (leaveHostRoom, with a confirm dialog unless
         * safeToExit), and any other value leaves as a viewer through leaveRoom. checkPipOutFinish
         * also passes userType == 1 as isHost.
         */
        var userType = 0
        /**
         * Built lazily in onUserLeaveHint and reused for each later entry into picture-in-picture,
         * across instances too because it lives in the companion; the aspect ratio and hints are
         * set again on each entry.
         */
        private var pipParamsBuilder: PictureInPictureParams.Builder? = null
        /** The open circle screen's number, which the chat lists' actions (ChatAction) are addressed to. */
        var circleIndex = 0

        @JvmStatic
        fun updatePrice(activity: CircleActivity, price: Int) {
            // Acts only while the star chat fragment exists. Both texts use the grouping pattern:
            // price 1234567 gives tvPrice "1,234,567", and priceText is string p00089 formatted
            // with that same grouped string.
            activity.chatFragment?.let {fragment ->
                fragment.priceText = fragment.getString(R.string.p00089).format(DecimalFormat("#,###").format(price))
                fragment.binding.tvPrice.text = DecimalFormat("#,###").format(price)
            }

        }

        /**
         * Attaches two snapshot listeners on the secondary Firebase app's Firestore and stores
         * their registrations on the activity, which onDestroy removes. The roomState observer
         * calls this only while chatListener is still null and the secondary app could be set up.
         * roomInfo must be set, since requireRoomInfo is read three times.
         */
        @JvmStatic
        fun observeFirestore(activity: CircleActivity) {

            // Uses the app registered under the name "secondary", not the default Firebase app;
            // where this is called, CircleManager.initSecondaryFirebase runs just before it.
            val store = Firebase.firestore(Firebase.app("secondary"))

            // The decrypted value only selects a collection suffix below; this method compares it
            // with two literals and uses it for nothing else.
            val flavor = AesUtil.getInstance().decrypt("nJPHOUpdU8p+HF3L6X+jWw==")
            var path = "circle-room-ask"
            // Suffix choice: "dev" reads circle-room-ask-dev, "qa" reads circle-room-ask-stage,
            // and any other value reads the base collection circle-room-ask.
            if(flavor == "dev")
                path += "-dev"
            else if(flavor == "qa")
                path += "-stage"

            DisplayUtils.log(
                "document path = ${currentBookmark.stageId}-${CircleManager.requireRoomInfo().id}",
                "max"
            )

            // The document id is the bookmark's stageId, a dash and the room id; stage "s1" with
            // room 42 reads document "s1-42".
            var reference = store.collection(
                path
            ).document(currentBookmark.stageId + "-" + CircleManager.requireRoomInfo().id)

            // Errors and missing snapshots return early, so askData keeps its last good value
            // instead of being cleared; a document that does not exist gives a snapshot whose
            // toObject yields null.
            activity.presenceListener = reference.addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                activity.askData = snapshot.toObject(FireStoreAskData::class.java)
            }

            // The same variable is reused for the room's sync document, whose collection and id
            // both come from roomInfo.roomSyncDocument rather than from the environment suffix
            // above.
            reference = store.collection(CircleManager.requireRoomInfo().roomSyncDocument.col)
                .document(CircleManager.requireRoomInfo().roomSyncDocument.id)

            // chatListener is what the roomState observer checks, so once it is assigned,
            // observeFirestore is not called again for this activity.
            activity.chatListener = reference.addSnapshotListener { snapshot, e ->
                if (e != null || snapshot == null) return@addSnapshotListener
                activity.firestoreData = snapshot.toObject(FirestoreData::class.java)
            }

        }

        /**
         * Drops blank input (empty or whitespace only) before it reaches the chat controller. The
         * success and failure callbacks are empty, so nothing here reports a failed send, and a
         * null controller makes the call do nothing.
         */
        @JvmStatic
        fun sendMessage(activity: CircleActivity, message: String, data: String?) {
            if (message.isNotBlank()) {
                activity.chatController?.sendMessage(message, data, { }, { })
            }
        }

        /**
         * Passes a null room and entrance, so CircleManager's stored values stay as they are and
         * only the stage is fetched again; force bypasses updateRoom's paused check.
         */
        @JvmStatic
        fun refreshRoom(activity: CircleActivity, force: Boolean = false) {
            activity.updateRoom(null, null, force)
        }

        // bannerAlertType: 1 = 일시정지, 2 = 라이브 알림, 3 = 네트워크 알림, 4 = 재연결 진행
        @JvmStatic
        fun showBannerAlert(activity: CircleActivity, bannerAlertType: Int, visible: Boolean, color: Int? = null, message: String? = null) {
            // Types outside 1 to 4 fall through without change. Type 2 writes its message even
            // when hiding, and type 3 applies its colour only when one is given, so a later show
            // without a colour keeps the previous one.
            when (bannerAlertType) {
                1 -> {
                    activity.binding.layoutLivePause.visibility = if (visible) View.VISIBLE else View.GONE
                }
                2 -> {
                    activity.binding.layoutLiveAlert.visibility = if (visible) View.VISIBLE else View.GONE
                    activity.binding.tvLiveAlert.text = message
                }
                3 -> {
                    color?.let {
                        activity.binding.layoutLiveNetworkAlert.setCardBackgroundColor(it)
                    }
                    activity.binding.layoutLiveNetworkAlert.visibility = if (visible) View.VISIBLE else View.GONE
                }
                4 -> {
                    activity.binding.clReconnectProgress.visibility = if (visible) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Inflated as the first step of onCreateBase; any method here that touches a view before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var binding: CircleActivityBinding

    // ViewModels (getViewModel() returns the same one; the getter's JVM name keeps the two apart)
    @get:JvmName("circleViewModel")
    val viewModel by viewModels<CircleViewModel>()

    /**
     * Monitor that onDestroy holds while it deletes the files listed in messageList.
     */
    private val lock = Any()
    private val messageList = arrayListOf<File>()

    private var messageList2 : List<Any>? = null
    private var isEmoticonOpen = false
    /**
     * 0 means not computed yet; updateChatHeight fills it once, and every later resize of
     * chatContainer reuses that value.
     */
    private var chatHeight = 0
    /**
     * Set in onPause and cleared in onResume, where the heartbeat restarts; updateRoom skips its
     * fetch while this is set unless forced.
     */
    private var isPaused = false
    private var isDoubleMode = false
    private var isOTOMode = false
    private var isSelected = false
    private var isFinished = false
    private var stageCode: String? = null
    private var isChatable = false
    private var isEmoticonValid = false
    /**
     * While true, the bottom chat and emoticon buttons show a message instead of opening the
     * input, and updateBottomButtonIcons picks the blocked chat icon.
     */
    private var isLoading = false
    private var isHostMode = false
    private var active = false
    /**
     * Set right before finish() when the finish screen is launched; checkPipOutFinish and
     * navigateToFinish both test it, so through them the finish screen starts at most once per
     * instance.
     */
    private var finishing = false

    /**
     * Orientation chosen for the live; read for the "LANDSCAPE" or "PORTRAIT" string sent with a
     * live, for the picture-in-picture aspect ratio and for the live fragments' rotation.
     */
    private var rotationType = RotationType.None
    /**
     * Mode the layout shows now; outside onCreateBase only updateMode changes it.
     */
    private var currentMode = CircleType.TypeChat
    /**
     * Mode shown before the current one; closeCurrentMode reads it to decide whether back finishes
     * the screen (None) or returns to chat.
     */
    private var lastMode = CircleType.None
    private var currentTheme: String? = null
    private var roomTitle: String? = null
    private var chatToken: String? = null
    private var inviteCode: String? = null
    private var roomOwner: String? = null
    /**
     * Overwritten in onCreateBase from the previewMode extra. While it is Create, roomChatFragment
     * is not built and the modeChange observer does not switch layouts, until showCreatedLive or a
     * non-Create startLive sets ModeChange.
     */
    private var previewMode = RoomState.ModeChange

    /**
     * Latest ask document from observeFirestore, replaced on each snapshot and set to null in
     * onDestroy.
     */
    var askData: FireStoreAskData? = null
    /**
     * Latest room sync document from the second listener in observeFirestore.
     */
    var firestoreData: FirestoreData? = null
    /**
     * Registration of the ask document listener; onDestroy removes it together with chatListener.
     */
    var presenceListener: ListenerRegistration? = null
    var chatListener: ListenerRegistration? = null

    var currentMessage: BaseMessage? = null
    var roomPreview: CircleRoomPreviewResponse? = null
    var stickerList: StickerListResponse? = null
    var selectedEmoticon: EmoticonResponseData.Item? = null

    var chatController: ChatController? = null
    var chatFragment: CircleBaseStarChatFragment? = null

    var messageCount = 0
    var participantCount = 0
    var lastEmoticonIndex = -1
    var lastUpdatedAt = 0L

    private val testMessage = "테스트 메세지 입니다."

    /**
     * Handler on the main looper, so runnables posted on it touch views on the UI thread;
     * updateMode, onDestroy and navigateToFinish remove pending hide runnables from it.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * The bar slides up 200 px over 300 ms and fillAfter keeps it at the end position, but it
     * stays laid out; hideControlRunnable is what removes it with GONE.
     */
    val slideUpControlRunnable = Runnable {
        val animation = TranslateAnimation(0f, 0f, 0f, -200f).apply {
            duration = 300
            fillAfter = true
        }
        binding.consControll.startAnimation(animation)
    }
    val hideControlRunnable = Runnable {
        binding.consControll.visibility = View.GONE
    }

    val bluetoothPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.BLUETOOTH_CONNECT,
    )

    /**
     * The launchers are property initializers, so they are registered during construction, before
     * the activity starts, as the Activity Result API requires. Their result callbacks are empty,
     * so whatever comes back is ignored.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // 대기 중인 메시지 저장 리스트
    private val pendingMessages = ArrayList<BaseMessage>()

    // 마지막으로 처리된 메시지 ID
    private var lastMessageId: Long = -1L

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * TakePicture writes to the Uri given at launch; its Boolean result is ignored here.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { }

    /**
     * Message being answered; set by showReplyMessage and cleared after a send or by the reply
     * close button. While it is set, updateSendButtonVisibility does not turn the send button on.
     */
    private var replyMessage: BaseMessage? = null
    /**
     * Toggle read by toggleChatLayout; while it is true, hideKeyboard, sendChatMessage,
     * onBackPressed and the emoticon button leave chatContainer's height alone.
     */
    private var isChatLayoutCollapsed: Boolean = false
    private var isChatTogglePending: Boolean = false
    private var pendingCount: Int = 0
    /**
     * False until the roomState observer first fires; switchMode waits for the view model's
     * callbacks only once the room is entered, and before that it switches at once.
     */
    private var isReady: Boolean = false
    /**
     * Result of the live check in updateChatPadding; creatable == false hides the camera and photo
     * buttons while a host's live runs, and null leaves them shown.
     */
    private var askAnythingResponse: AskAnythingCreatableResponse? = null
    private var chatUrl: String? = null
    /**
     * Room chat list, created once by updateMode (never during Create) and reused across mode
     * changes. The reply, send and link paths go through it and do nothing while it is null.
     */
    private var roomChatFragment: CircleBaseChatFragment? = null
    /**
     * True while the emoticon panel stands in for the keyboard; the next tap on the emoticon
     * button brings the keyboard back, and hideKeyboard, sendChatMessage and onBackPressed clear
     * it.
     */
    private var isChatDisabled: Boolean = false
    private val isCompactMode: Boolean = false
    /**
     * finishWithTypeOne sets this to -1, which makes finish() send the web view refresh broadcast
     * after the screen closes.
     */
    private var lastBannerType: Int = 0
    // set when the finish screen is requested while in picture-in-picture
    var isPipOutPending = false
    var isPrivateMessage = false
    var timer: Timer? = null
    var count = 0
    var liveFragment: LiveFragment? = null
    var liveEventFragment: LiveEventFragment? = null
    /**
     * Created only in loadStickers' non-empty branch; reading it before a sticker list has arrived
     * throws.
     */
    private lateinit var emoticonTabAdapter: CircleEmoticonTabAdapter
    // sticker tabs the user has hidden (loadStickers)
    private val hiddenStickerTabs = ArrayList<CircleEmoticonTabAdapter.TabItem>()
    /**
     * True when the entrance's first live has a playback URL; in updateMode it picks the playback
     * fragments over the direct and recorded ones.
     */
    private var usePlayback: Boolean = false
    private var topFragment: TopFragment? = null
    private var lastRotationState: Int = 0
    /**
     * Live service picked in onCreateBase: IvsLiveService when isRtmp, RtmpLiveService otherwise.
     * The participant observer connects it for rooms whose chat platform is "SENDBIRD".
     */
    private var askService: AskService? = null
    /**
     * onUserLeaveHint enters picture-in-picture only while this is true.
     */
    var canEnterPip: Boolean = false
    var askUserSummary: AskAnythingUserSummaryResponse? = null

    /**
     * updateMode removes any pending post of this runnable before it switches layouts.
     */
    private val hideNoticeRunnable = Runnable {
        binding.noticeLayout.visibility = View.GONE
    }
    private val hideBannerRunnable = Runnable {
        binding.bannerLayout.visibility = View.GONE
    }

    /**
     * Starts or resumes the host's live according to previewMode. Create asks createLive with the
     * launch's chat credentials, broadcasts that creation finished and leaves the layout to
     * showCreatedLive. ModeChange and HostReconnect update the existing room to LIVE and switch to
     * TypeLiveHostStarted at once. Any other preview state only switches the layout. The token
     * callback runs once the view model answers.
     */
    fun startLive(lastMode: CircleType, playUstream: String?, socketUrl: String?, previewMode: RoomState, roomId: String?, connectCam: Boolean?, connectMic: Boolean?, token: (() -> Unit)?) {
        // Every branch fetches the stage again first; the callback is empty, so results arrive
        // through the view model's observers.
        getViewModel().fetchStage(currentBookmark) { }
        when {
            previewMode == RoomState.Create -> {
                getViewModel().liveState.observe(this) {
                    DisplayUtils.log("live event = $it", "max")
                }
                // Media types from the two flags: camera only gives ["VIDEO"], microphone only
                // ["AUDIO"], both ["VIDEO", "AUDIO"], and neither an empty array.
                var types = arrayOf<String>()
                if (connectCam == true) types = arrayOf("VIDEO")
                if (connectMic == true) types = types.plus("AUDIO")
                // The orientation string is "LANDSCAPE" only for RotationType.Landscape; Portrait
                // and None both send "PORTRAIT".
                getViewModel().createLive(currentBookmark, inviteCode, "LIVE", roomOwner ?: "", isHostMode, playUstream, chatToken, socketUrl, types, if(rotationType == RotationType.Landscape) "LANDSCAPE" else "PORTRAIT") { token?.invoke() }
                // Sent as a local broadcast, so only receivers registered with
                // LocalBroadcastManager in this process get it.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("bstage.browser.ACTION_FINISH_CIRCLE_CREATE"))
            }
            previewMode == RoomState.ModeChange || previewMode == RoomState.HostReconnect -> {
                var types = arrayOf<String>()
                if (connectCam == true) types = arrayOf("VIDEO")
                if (connectMic == true) types = types.plus("AUDIO")
                getViewModel().updateLive(currentBookmark, CircleManager.requireRoomInfo().id, "LIVE", CircleManager.requireBaseInfo().chat.token, CircleManager.requireBaseInfo().theme ?: "", CircleManager.requireBaseInfo().showParticipantCount, playUstream, socketUrl, types, if(rotationType == RotationType.Landscape) "LANDSCAPE" else "PORTRAIT") { token?.invoke() }
                // previewMode becomes ModeChange before updateMode, so later mode changes build
                // roomChatFragment and follow the modeChange observer.
                this.previewMode = RoomState.ModeChange
                updateMode(CircleType.TypeLiveHostStarted, lastMode)
                CircleLogger.getInstance().logLiveStart(CircleManager.requireRoomInfo(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark.url ?: ""), "LIVE", DisplayUtils.getDeviceType(this))
            }
            else -> {
                this.previewMode = RoomState.ModeChange
                updateMode(CircleType.TypeLiveHostStarted, lastMode)
            }
        }
    }

    /** The live the host created runs (startLive's continuation): the screen goes on as after a mode change. */
    fun showCreatedLive() {
        previewMode = RoomState.ModeChange
        updateMode(CircleType.TypeLiveHostStarted, currentMode)
    }


    /**
     * refreshTimer drives startCountdown's ticks and pollTimer the heartbeat; each TimerTask runs
     * on its Timer's own background thread, which is why the heartbeat methods hop to the UI
     * thread.
     */
    private var refreshTimer: Timer? = null
    private var refreshTimer2: Timer? = null
    private var pollTimer: Timer? = null
    private var retryCount = 0

    // chatMode 가 1 이면 3초 간격, 그 외에는 12~18초 사이의 무작위 간격으로 반복 실행
    fun startHeartbeatTimer() {
        // Nothing is scheduled unless the room is active. Each call cancels the previous Timer
        // before it assigns a new one to pollTimer, so only one ever runs.
        if (!CircleManager.isActiveRoom()) return
        pollTimer?.cancel()

        if (chatMode == 1) {
            pollTimer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    checkStartOrUpdateLive()
                }
            }
            // Host heartbeat: the first run is immediate, then one every 3000 ms.
            pollTimer?.schedule(task, 0L, 3000L)
        } else {
            pollTimer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    requestRefreshing()
                }
            }
            // Delay and period are drawn separately, each 12 to 18 s (nextInt(7) is 0 to 6). The
            // period is fixed at scheduling, so a draw of 3 means every 15000 ms for the timer's
            // life, and only a restart draws again.
            pollTimer?.schedule(task, (Random().nextInt(7) + 12) * 1000L, 1000L * (Random().nextInt(7) + 12))
        }
    }

    /**
     * Chat mode gets the light icons and every other mode the _live variants; isLoading swaps only
     * the chat icon for its blocked variant. updateMode calls this after each mode change.
     */
    fun updateBottomButtonIcons() {

        when (currentMode) {
            CircleType.TypeChat -> {
                binding.btnPlus.setImageResource(R.drawable.ic_pop_bottom_button_plus)

                if(isLoading) {
                    binding.btnChat.setImageResource(R.drawable.ic_pop_bottom_button_chat_block)
                } else {
                    binding.btnChat.setImageResource(R.drawable.ic_pop_bottom_button_chat)
                }

                binding.btnEmoticon.setImageResource(R.drawable.ic_pop_bottom_button_emoticon)
            }
            else -> {
                binding.btnPlus.setImageResource(R.drawable.ic_pop_bottom_button_plus_live)

                if(isLoading) {
                    binding.btnChat.setImageResource(R.drawable.ic_pop_bottom_button_chat_block_live)
                } else {
                    binding.btnChat.setImageResource(R.drawable.ic_pop_bottom_button_chat_live)
                }

                binding.btnEmoticon.setImageResource(R.drawable.ic_pop_bottom_button_emoticon_live)
            }
        }

    }

    /**
     * Computes chatHeight once, as 45% of the long screen side minus 68dp and 48dp. At density 3
     * on 1080x2400: 2400 - 204 - 144 = 2052, and 2052 * 45 / 100 = 923 px with integer division.
     * Using max(sh, sw) gives the same value in both orientations.
     */
    fun updateChatHeight() {
        if(chatHeight == 0) {
            DisplayUtils.log("updateChatHeight chatHeight = 0", "max")

            val sh = DisplayUtils.getScreenHeight(this)
            val sw = DisplayUtils.getScreenWidth(this)
            val bh = DisplayUtils.dpToPx(this, 68.0)
            val ch = DisplayUtils.dpToPx(this, 48.0)

            val height = max(sh, sw) - bh - ch

            chatHeight = height * 45 / 100

            DisplayUtils.log("chatHeight = $chatHeight", "max")
        }

        // The height is applied only while the room chat is showing; otherwise chatContainer keeps
        // its size and chatHeight waits for later resizes.
        if(roomChatFragment?.isVisible() == true) {
            binding.chatContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                height = chatHeight
            }
        }

    }

    /**
     * Host mode (chatMode 1) hides the send button outright. Other modes only ever show it, and
     * only when the input has no focus, no overlay is visible and no reply is pending; otherwise
     * its current visibility stays.
     */
    fun updateSendButtonVisibility() {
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

    /**
     * Returns isCompactMode, which is declared as the constant false.
     */
    override fun isBackEnabled(): Boolean {
        return isCompactMode
    }

    override fun isTitleBarVisible(): Boolean {
        return false
    }

    fun setChatExpanded(isExpand: Boolean) {
        // A null roomChatFragment counts as visible here, so collapse runs whenever isExpand is false
        // and the view is visible or missing; isExpand true always takes the open branch.
        if(roomChatFragment?.isVisible() != false && !isExpand) {
            roomChatFragment?.setVisible(false)
            binding.imgExpandChat.rotation = 180f // 화살표를 회전
            binding.chatTitle.text = getString(R.string.p00195)
            binding.llUserHelp.visibility = GONE

            try {
                // Logging needs requireRoomInfo; any exception there is swallowed, so the chat
                // still closes.
                CircleLogger.getInstance().logChatAction(CircleManager.requireRoomInfo(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark.url ?: ""), "close", currentMode == CircleType.TypeChat)

            } catch(e: Exception) {

            }

            // Only chat mode shrinks the container and clears the header background; live modes
            // keep their layout. It goes to 1 px rather than 0 because the reopening branch leaves
            // a height of 0 (toggleChatLayout's collapse) untouched.
            if(currentMode == CircleType.TypeChat) {
                val params = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                params.height = 1
                binding.chatContainer.layoutParams = params
                binding.chatTitleContainer.setBackgroundColor(Color.TRANSPARENT)
                chatFragment?.toggleChatParticipantLayout(false)
            }

        } else {
            roomChatFragment?.setVisible(true)
            binding.imgExpandChat.rotation = 0f
            binding.chatTitle.text = getString(R.string.p00194)
            binding.llUserHelp.visibility = VISIBLE

            // This branch sees isExpand false only when the list was hidden, that is, a toggle
            // that reopens it; only that case logs "open", and an explicit expand does not.
            if(!isExpand) {
                try {
                    CircleLogger.getInstance().logChatAction(CircleManager.requireRoomInfo(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark.url ?: ""), "open", currentMode == CircleType.TypeChat)

                } catch(e: Exception) {

                }
            }

            if(currentMode == CircleType.TypeChat && !isChatDisabled) {
                val params = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
                // A height of 0 means toggleChatLayout has collapsed the area, and that is kept;
                // the 1 px left by a close is restored to chatHeight.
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
        // The panel is two sevenths of the root, so a 2100 px root gives 600. With the default
        // stored keyboard height of 800 that is smaller, so 800 is used, and the navigation bar
        // height is then added on top.
        val emoticonHeight = (binding.root.height / 7.0f * 2.0f).toInt()
        val keyboardHeight = getKeyboardHeight(this)
        val params = binding.emoticonContainer.layoutParams as ConstraintLayout.LayoutParams
        val isLandscape = DisplayUtils.isLandscape(this)
        DisplayUtils.log("updateEmoticonHeight $emoticonHeight, $keyboardHeight, $isLandscape", "max")

        // 가로모드이거나 계산된 높이가 키보드보다 낮으면 키보드 높이를 사용
        val height = if (DisplayUtils.isLandscape(this) || emoticonHeight <= keyboardHeight) keyboardHeight else emoticonHeight
        params.height = DisplayUtils.getNavigationBarHeight(this) + height
        binding.emoticonContainer.layoutParams = params
    }

    /**
     * Moves btnOrientation only for a viewer of a live whose first entry is LANDSCAPE; other modes
     * leave the button where it is. In landscape it is pinned to the bottom; in portrait it sits
     * 60dp above the bottom of the video band under containerTop.
     */
    override fun updateOrientationLayout() {
        DisplayUtils.log("onConfigurationUI start!!", "max")

        val isLandscape = DisplayUtils.isLandscape(this)

        if (isLandscape) {
            // 가로모드 처리
            if (currentMode == CircleType.TypeLiveParticipant && CircleManager.requireBaseInfo().lives?.get(0)?.screenOrientationType == "LANDSCAPE") {
                binding.btnOrientation.setImageResource(R.drawable.ic_pop_live_normalscreen) // 전체화면 해제 아이콘
                val params = binding.btnOrientation.layoutParams as ConstraintLayout.LayoutParams
                params.topToTop = ConstraintLayout.LayoutParams.UNSET // 상단 제약 해제
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                binding.btnOrientation.layoutParams = params
            }
        } else {
            // 세로모드 처리
            if(currentMode == CircleType.TypeLiveParticipant && CircleManager.requireBaseInfo().lives?.get(0)?.screenOrientationType == "LANDSCAPE"){
                binding.btnOrientation.setImageResource(R.drawable.ic_pop_live_fullscreen) // 전체화면 진입 아이콘
                val videoHeight = DisplayUtils.getScreenWidth(this) * 9 / 16  // 실제 비디오 높이
                val minHeight = DisplayUtils.dpToPx(216)              // ConstraintLayout 최소 높이
                val params = binding.btnOrientation.layoutParams as ConstraintLayout.LayoutParams
                // At density 3 on a 1080 px wide screen, the 16:9 height is 607 and 216dp is 648,
                // so the 296:375 branch runs: 1080 * 296 / 375 = 852, and topMargin is 852 - 180 =
                // 672.
                if(videoHeight > minHeight) {
                    params.topMargin = videoHeight - DisplayUtils.dpToPx(60)
                    params.topToTop = R.id.containerTop // 상단 제약을 다시 설정
                    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET // 하단 제약 해제
                }
                else {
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
        // isChatLayoutCollapsed acts as a toggle: the first call collapses the chat header and list, the
        // next one restores them regardless of isHide.
        if(!isChatLayoutCollapsed) {
            isChatLayoutCollapsed = true

            if(isHide) {
                // Records that the collapse came from a hide request; only calls with isHide set
                // or clear it.
                isChatTogglePending = true
            }

            val params = binding.chatTitleContainer.layoutParams as ConstraintLayout.LayoutParams
            // Collapse: the header is pinned to containerTop with zero height and the list goes to
            // zero height, which setChatExpanded's reopening then leaves alone.
            params.height = 0

            params.topToTop = R.id.containerTop  // 상단에 붙힘
            binding.chatTitleContainer.layoutParams = params

            val paramsChat = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
            paramsChat.height = 0

            paramsChat.topToBottom = 0

            binding.chatContainer.layoutParams = paramsChat
        } else {
            isChatLayoutCollapsed = false

            if(isHide) {
                isChatTogglePending = false
            }

            val params = binding.chatTitleContainer.layoutParams as ConstraintLayout.LayoutParams
            params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            params.topToTop = Int.MIN_VALUE  // 상단 제약을 해제
            binding.chatTitleContainer.layoutParams = params

            val paramsChat = binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams
            // Restore: the list returns to chatHeight, so updateChatHeight must have run first, or
            // the list keeps no height.
            paramsChat.height = chatHeight
            paramsChat.topToBottom = Int.MIN_VALUE

            binding.chatContainer.layoutParams = paramsChat

        }


    }

    /**
     * 드로어 상태에 따라 채팅 입력창 패딩과 첨부 버튼 노출을 조절
     */
    fun updateChatPadding(isDrawerOpen: Boolean, isCheck: Boolean = false) {
        // Only the host side (chatMode 1) changes the input; other modes return without change.
        if(chatMode == 1) {
            if(isDrawerOpen) {

                if(isCheck && currentMode == CircleType.TypeLiveHostStarted) {
                    // With isCheck set, padding is not changed here; it is set once the live check
                    // says whether Ask Anything can be opened.
                    viewModel.getLiveCheck(currentBookmark, CircleManager.requireRoomInfo().id) {
                        // The answer is stored and the method runs again with isCheck false, so
                        // one of the other branches sets the padding once creatable is known.
                        askAnythingResponse = it
                        updateChatPadding(true, false)
                    }
                } else if(currentMode == CircleType.TypeLiveHostStarted && askAnythingResponse?.creatable == false) {
                    // Start padding 20dp and end padding 40dp, rounded by adding 0.5: at density 3
                    // that is 60 and 120 px. With Ask Anything not creatable during a live, both
                    // attach buttons are hidden.
                    val desiredMarginStartInPixels = (20 * resources.displayMetrics.density + 0.5).toInt()
                    binding.etChat.setPadding(desiredMarginStartInPixels, 0, (40 * resources.displayMetrics.density + 0.5).toInt(), 0)
                    binding.cameraContainer.visibility = GONE
                    binding.photoContainer.visibility = GONE
                } else {
                    // Drawer open otherwise: 42dp of start padding (126 px at density 3) makes
                    // room for the camera and photo buttons shown beside the input.
                    val desiredMarginStartInPixels = (42 * resources.displayMetrics.density + 0.5).toInt()
                    binding.etChat.setPadding(desiredMarginStartInPixels, 0, (40 * resources.displayMetrics.density + 0.5).toInt(), 0)

                    binding.cameraContainer.visibility = VISIBLE
                    binding.photoContainer.visibility = VISIBLE
                }

            } else {
                // Drawer closed: 20dp padding and the camera button hidden; photoContainer keeps
                // whatever visibility it had.
                val desiredMarginStartInPixels = (20 * resources.displayMetrics.density + 0.5).toInt()
                binding.etChat.setPadding(desiredMarginStartInPixels, 0, (40 * resources.displayMetrics.density + 0.5).toInt(), 0)
                binding.cameraContainer.visibility = GONE
            }
        }
    }


    /**
     * Sends a popCaptureAlert event only while a room is active. The event carries the common
     * props plus CaptureAlertProps, and stage info, when present, adds the from value and
     * corporation id. It goes to the host taken from the bookmark URL with the logger's logPath
     * appended.
     */
    override fun onScreenCaptureAlert() {
        if (CircleManager.isActiveRoom()) {
            // The shared logger is created on first use; the class-level lock keeps two threads
            // from each creating one.
            synchronized(CircleLogger::class) {
                if (CircleLogger.instance == null) {
                    CircleLogger.instance = CircleLogger()
                }
            }
            val logger = CircleLogger.instance
            // Host is taken from the current bookmark URL.
            val host = DisplayUtils.formatUrl(currentBookmark.url ?: "", false, 6)
            val roomInfo = CircleManager.requireRoomInfo()
            val stageInfo = currentStageInfo
            val data = LogHelpers.addCommonProps(SendData(), "popCaptureAlert", "SPACE")
                .addProps(CaptureAlertProps(roomInfo, stageInfo))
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
            LogHelpers.appendAndSend(LogHelpers.startLogUrl(sender, host, "/"), logger.logPath, sender, data)
        }
    }

    /**
     * Takes the same route as onScreenCaptureAlert, but the event is a custom SCREEN_CAPTURE
     * action addressed to popCapture with CaptureProps, built directly instead of through
     * addCommonProps.
     */
    override fun onScreenCapture() {
        if (CircleManager.isActiveRoom()) {
            synchronized(CircleLogger::class) {
                if (CircleLogger.instance == null) {
                    CircleLogger.instance = CircleLogger()
                }
            }
            val logger = CircleLogger.instance
            val host = DisplayUtils.formatUrl(currentBookmark.url ?: "", false, 6)
            val roomInfo = CircleManager.requireRoomInfo()
            val stageInfo = currentStageInfo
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
            LogHelpers.appendAndSend(LogHelpers.startLogUrl(sender, host, "/"), logger.logPath, sender, data)
        }
    }

    /**
     * Lays the screen out for the current orientation after updateOrientationLayout has placed the
     * orientation button. A phone in landscape gets an immersive layout: a full-height live, a
     * 365dp chat panel and a 389dp input. Portrait and tablets bring the system bars back.
     */
    override fun updateRotationUI() {
        DisplayUtils.log("updateRotationUI start!!", "max")
        updateOrientationLayout()

        // Tablets keep the normal layout in landscape; only a phone in landscape takes the
        // full-screen branch.
        val shouldWholeScreen = DisplayUtils.isLandscape(this) && !DisplayUtils.isTabletDevice(this)
        // handler.run is Kotlin's scope function: the block runs at once, synchronously, with
        // handler as receiver, so postDelayed below posts on the main-looper handler.
        handler.run {
            if (shouldWholeScreen) {
                DisplayUtils.log("updateRotationUI SCREEN_ORIENTATION_LANDSCAPE", "max")
                // Both bars are hidden first; 300 ms later hideSystemBars(false) hides only the
                // navigation bar again on API 30+.
                hideSystemBars(true)
                binding.rootLayout.setPadding(0, 0, 0, 0)
                (binding.liveContainer.layoutParams as ConstraintLayout.LayoutParams).run {
                    dimensionRatio = null
                    height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    topMargin = 0
                    // -1 unsets the bottom constraint, so with no ratio and MATCH_PARENT height
                    // the live fills the screen.
                    bottomToBottom = -1
                    binding.liveContainer.layoutParams = this
                }
                (binding.chatPanel.layoutParams as ConstraintLayout.LayoutParams).run {
                    width = DisplayUtils.dpToPx(365)
                    height = 0
                    topToBottom = R.id.containerTop
                    binding.chatPanel.layoutParams = this
                }
                (binding.chatContainer.layoutParams as ConstraintLayout.LayoutParams).run {
                    // Host modes let the chat list fill the side panel; a viewer's list is pinned
                    // to the top with height 0, which ConstraintLayout sizes from its constraints.
                    when (currentMode) {
                        CircleType.TypeLiveHost, CircleType.TypeLiveHostStarted -> {
                            height = ConstraintLayout.LayoutParams.MATCH_PARENT
                        }

                        else -> {
                            topToTop = 0
                            height = 0
                        }
                    }
                    binding.chatContainer.layoutParams = this
                }
                (binding.inputContainer.layoutParams as ConstraintLayout.LayoutParams).run {
                    width = DisplayUtils.dpToPx(389)
                    binding.inputContainer.layoutParams = this
                }
                liveFragment?.updateRotation(rotationType)
                liveEventFragment?.updateRotation(rotationType)
                // The emoticon height is recomputed only once the pager has an adapter.
                binding.emoticonPager.adapter?.let {
                    updateEmoticonHeight()
                }
                postDelayed({
                    hideSystemBars(false)
                }, 300)
            } else {
                DisplayUtils.log("updateRotationUI SCREEN_ORIENTATION_PORTRAIT", "max")
                // API 30+ uses the WindowInsetsController; older versions set layout flags, adding
                // a light status bar only in light mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.insetsController?.apply {
                        show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                        SystemBarsHelper.configureInsetsController(this)
                    }
                } else {
                    val flag = if (DisplayUtils.isDarkMode(this@CircleActivity)) {
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                    window.decorView.systemUiVisibility = flag

                }
                // Even in portrait the navigation bar is hidden again 100 ms later.
                postDelayed({
                    hideSystemBars(false)
                }, 100)
            }
        }
    }

    /**
     * Leaves the room and closes the screen. A non-host leaves through leaveRoom, sends an exit
     * log only when safeToExit, and finishes at once. A host leaves through leaveHostRoom, at once
     * when safeToExit, otherwise only after confirming the CircleAlertDialog. Both paths end in
     * finishWithTypeOne, so the result carries finishType 1.
     */
    fun finishCircle(safeToExit: Boolean) {
        val userType = CircleActivity.userType
        if (userType != 1) {
            // The leave is requested first, and the screen finishes right after without waiting
            // for the view model.
            getViewModel().leaveRoom(currentBookmark, CircleManager.requireRoomInfo().id, CircleManager.requireBaseInfo().chat.token)
            if (safeToExit) {
                synchronized(CircleLogger::class) {
                    if (CircleLogger.instance == null) {
                        CircleLogger.instance = CircleLogger()
                    }
                }
                val logger = CircleLogger.instance
                val host = DisplayUtils.formatUrl(currentBookmark.url ?: "", false, 6)
                logger.sendExitLog(CircleManager.requireRoomInfo(), currentStageInfo, host, AppState.screenName)
            }
            finishWithTypeOne()
            return
        }

        val exit = {
            getViewModel().leaveHostRoom(currentBookmark, CircleManager.requireRoomInfo().id, CircleManager.requireBaseInfo().chat.token)
            finishWithTypeOne()
        }

        if (safeToExit) {
            exit()
        } else {
            val cancel = if (userType == 1) R.string.p00107 else R.string.p00131
            val end = if (userType == 1) R.string.p00108 else R.string.p00132
            val continu = if (userType == 1) R.string.p00109 else R.string.p00133

            val dialog = CircleAlertDialog.newInstance(getString(cancel), getString(end), getString(continu), false) {
                exit()
            }

            // Confirm text is red and cancel text white, both turned into hex strings for the
            // dialog.
            dialog.confirmTextColor = DisplayUtils.toHexColor(ContextCompat.getColor(this, R.color.mode_text_red))
            dialog.cancelTextColor = DisplayUtils.toHexColor(ContextCompat.getColor(this, R.color.always_white100))
            dialog.show(supportFragmentManager, "dialog_circle")

        }
    }

    /** the value of showMenuType should be a value of [CircleType]. */
    fun switchMode(showMenuType: CircleType, lastMode: CircleType, rotationType: RotationType) {
        // Matching on the pair: only chat to host preview is handled specially, and every other
        // combination returns to chat mode.
        when (Pair(showMenuType, lastMode)) {
            Pair(CircleType.TypeLiveHost, CircleType.TypeChat) -> {
                this.rotationType = rotationType
                // Once the room is entered, the layout waits for the live-start request's
                // callback; before that it switches at once.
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
                // Chat mode is portrait only, so a landscape request is undone before the CHAT
                // mode change is sent.
                val isPortrait = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                if (!isPortrait) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                // The theme falls back to "" and the four live arguments are null for a chat room.
                getViewModel().changeMode(
                    currentBookmark, CircleManager.requireRoomInfo().id, "CHAT", CircleManager.requireBaseInfo().chat.token, CircleManager.requireBaseInfo().theme ?: "",
                    CircleManager.requireBaseInfo().showParticipantCount, null, null, null, null) {
                    updateMode(showMenuType, lastMode)
                }
                // Before the room is entered, the layout changes right away instead of in the
                // changeMode callback.
                if (!isReady) {
                    updateMode(showMenuType, lastMode)
                }

                synchronized(CircleLogger::class) {
                    if (CircleLogger.instance == null) {
                        CircleLogger.instance = CircleLogger()
                    }
                }
                val logger = CircleLogger.instance
                val host = DisplayUtils.formatUrl(currentBookmark.url ?: "", false, 6)
                // Logs the CHAT mode change with false as the last flag.
                logger.sendModeLog(CircleManager.requireRoomInfo(), currentStageInfo, host, "CHAT", false)
            }
        }
    }

    /**
     * Launches the finish screen that navigateToFinish held back during picture-in-picture.
     * onStart and onResume both call this, and the flag is cleared first, so only the first of
     * them acts. The finish screen gets null create and finish times, and isHost comes from
     * userType.
     */
    fun checkPipOutFinish() {
        DisplayUtils.log("checkPipOutFinish $isPipOutPending", "pipss")
        if (isPipOutPending) {
            isPipOutPending = false
            if (finishing) return
            val bookMarkViewItem = currentBookmark
            val isHost = userType == 1
            val isPrivateMessage = isPrivateMessage
            val showParticipantCount = CircleManager.requireBaseInfo().showParticipantCount ?: false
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

    /**
     * Loads the ask summary by role (the entrance's userId compared with the room's creatorId) and
     * shows the ask dialog with the result, passing whether the viewer is the host.
     */
    fun clickAskFloatingButton() {
        DisplayUtils.log("clickAskFloatingButton", "max")
        // 진행자로 접속한 경우
        if (CircleManager.requireBaseInfo().chat.userId == CircleManager.requireRoomInfo().creatorId) {
            getViewModel().loadHostAskSummary(currentBookmark, CircleManager.requireRoomInfo().id) { response ->
                showAskDialog(response, true)
            }
        }
        // 참여자로 접속한 경우
        else {
            getViewModel().loadUserAskSummary(currentBookmark, CircleManager.requireRoomInfo().id) { response ->
                showAskDialog(response, false)
            }
        }
    }

    /**
     * The choice follows requestedOrientation, not the actual orientation: a landscape request
     * reads the package-named preferences (default 180dp), anything else reads PreferenceUtils'
     * preferences (default 800 px). context must be non-null.
     */
    fun getKeyboardHeight(context: Context?): Int {
        return if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            context!!.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                .getInt("KEY_LANDSCAPE_KEYBOARD_HEIGHT", DisplayUtils.dpToPx(180))
        } else PreferenceUtils.getPreferences(context!!).getInt("KEY_KEYBOARD_HEIGHT", 800)
    }

    fun getViewModel(): CircleViewModel {
        return viewModel
    }

    /**
     * Hides all four banner kinds that showBannerAlert can show; updateMode calls this on each
     * mode change.
     */
    fun hideLiveAlertLayouts() {
        binding.layoutLivePause.visibility = View.GONE
        binding.layoutLiveAlert.visibility = View.GONE
        binding.layoutLiveNetworkAlert.visibility = View.GONE
        binding.clReconnectProgress.visibility = View.GONE
    }

    /**
     * Closes the soft keyboard and restores the layout it displaced: chat height, emoticon preview
     * and panel, the dim, and on landscape phones the hidden navigation bar.
     */
    fun hideKeyboard() {
        binding.etChat.apply {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
            clearFocus()
        }

        // In chat mode with an expanded chat list, the container returns to its saved chatHeight
        // after the keyboard is hidden, unless the chat layout is collapsed.
        if (currentMode == CircleType.TypeChat && !isChatLayoutCollapsed) {
            if (roomChatFragment?.isExpanded() == true) {
                binding.chatContainer.apply {
                    layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                        height = chatHeight
                    }
                }
            }
        }

        // The chosen sticker is dropped, the emoticon container hidden and chat enabled again, so
        // afterwards the input is back to plain text.
        resetPreview()
        setEmoticonVisible(true, true)
        isChatDisabled = false
        binding.vKeyboardBackgroundDim.visibility = View.GONE
        if (DisplayUtils.isLandscape(this)) {
            if (!DisplayUtils.isTabletDevice(this)) {
                hideSystemBars(false)
            }
        }
    }


    /**
     * Sizes the panel to the stored keyboard height. isPanel true removes it from layout (GONE);
     * false keeps its space in the layout (INVISIBLE). isHide also hides the container and tells
     * the view model the panel is closed.
     */
    fun setEmoticonVisible(isHide: Boolean, isPanel: Boolean) {
        val p = binding.emoticonPanel.layoutParams as ConstraintLayout.LayoutParams
        p.height =  getKeyboardHeight(this)

        binding.emoticonPanel.layoutParams = p

        binding.emoticonPanel.visibility = if (isPanel) View.GONE else View.INVISIBLE
        binding.btnEmoticon.setImageResource(R.drawable.ic_circle_chat_emoticon)

        if (isHide) {
            binding.emoticonContainer.visibility = View.GONE
            viewModel.emoticonPanelVisible.value = false
        }
    }

    /**
     * On API 30+, isHideStatus hides status and navigation bars and otherwise only the navigation
     * bar. Older versions ignore isHideStatus and always hide both with sticky immersive flags.
     */
    fun hideSystemBars(isHideStatus: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                if (isHideStatus) {
                    it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    SystemBarsHelper.configureInsetsController(it)
                }
                else it.hide(WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Clears the chosen sticker and its preview; the send button then follows edtMessage, shown
     * with text and hidden when it is empty.
     */
    fun resetPreview() {
        selectedEmoticon = null
        binding.imgEmoticonPreview.setImageDrawable(null)
        binding.layoutEmoticonPreview.visibility = View.GONE
        binding.btnSend.visibility = if (binding.edtMessage.text.toString().isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Either requests the sticker list or builds the sticker grid and its tabs from it. With no
     * items and isRequestSticker the view model is asked, and its answer comes back through the
     * stickerList observer as loadStickers(false). With no items otherwise, the empty state shows
     * and, without a store, the emoticon entry is hidden. With items, the saved order and hidden
     * set for this stage and user decide the tabs.
     */
    fun loadStickers(isRequestSticker: Boolean) {
        if (stickerList == null || stickerList?.items.orEmpty().isEmpty()) {
            if (isRequestSticker) {
                // Language: the stage user's language, else the part of the configured tag before
                // the first dash ("en-US" gives "en").
                viewModel.loadStickerList(currentBookmark, currentStageInfo?.user?.language ?: run {
                    val lan = ConfigPrefs.getLanguageTag("languageTag").split("-")
                    if (lan.isNotEmpty()) lan[0] else Locale.getDefault().language
                })
            } else {
                binding.txtStickerEmpty.visibility = View.VISIBLE
                stickerList?.let {
                    // With a store, its button shows and the tab strip gets 4dp side padding;
                    // without one the emoticon entry is hidden and an open panel is closed through
                    // onBackPressed.
                    if (it.showStore) {
                        binding.btnStickerStore.visibility = View.VISIBLE
                        binding.rvEmoticonTab.setPadding(
                            (resources.displayMetrics.density * 4.0 + 0.5).toInt(), 0,
                            (resources.displayMetrics.density * 4.0 + 0.5).toInt(), 0)
                    } else {
                        isEmoticonOpen = true
                        binding.btnEmoticon.visibility = View.INVISIBLE
                        binding.emoticonButtonLayout.visibility = View.INVISIBLE
                        binding.btnStickerStore.visibility = View.GONE
                        binding.rvEmoticonTab.setPadding(
                            (resources.displayMetrics.density * 16.0 + 0.5).toInt(), 0,
                            (resources.displayMetrics.density * 4.0 + 0.5).toInt(), 0)
                        if (isPanelVisible()) {
                            onBackPressed()
                        }
                    }
                } ?: run {
                    // A null list hides the emoticon entry the same way but leaves any open panel
                    // alone.
                    isEmoticonOpen = true
                    binding.btnEmoticon.visibility = View.INVISIBLE
                    binding.emoticonButtonLayout.visibility = View.INVISIBLE
                    binding.btnStickerStore.visibility = View.GONE
                    binding.rvEmoticonTab.setPadding(
                        (resources.displayMetrics.density * 16.0 + 0.5).toInt(), 0,
                        (resources.displayMetrics.density * 4.0 + 0.5).toInt(), 0)
                }
            }
        } else {
            binding.btnEmoticon.visibility = View.VISIBLE
            binding.emoticonButtonLayout.visibility = View.VISIBLE

            // Emptied on each rebuild, so it holds only the hidden tabs of the current list.
            hiddenStickerTabs.clear()

            // Grid columns: 8 on tablets, 4 on phones; span also sets how many filler cells pad
            // each set's last row.
            val span = if (DisplayUtils.isTabletDevice(this@CircleActivity)) 8 else 4
            val layoutManager = GridLayoutManager(this@CircleActivity, span)
            val horizontalLayoutManager = LinearLayoutManager(this@CircleActivity, LinearLayoutManager.HORIZONTAL, false)

            // A sticker tap picks it for the next message and shows it above the input; filler cells (null) do nothing.
            val adapter = CircleEmoticonAdapter(this@CircleActivity, this@CircleActivity) { item, _ ->
                item ?: return@CircleEmoticonAdapter
                selectedEmoticon = item
                Glide.with(this@CircleActivity).load(item.webp ?: item.img).into(binding.imgEmoticonPreview)
                binding.layoutEmoticonPreview.visibility = View.VISIBLE
                binding.btnSend.visibility = View.VISIBLE
            }
            // A tab tap scrolls the grid to the cell where the tab's stickers begin (TabItem.sort, a row's first cell).
            emoticonTabAdapter = CircleEmoticonTabAdapter(this@CircleActivity,
                this@CircleActivity
            ) { tab, _ ->
                layoutManager.findViewByPosition(tab.sort)?.let {
                    binding.stickerScrollView.smoothScrollTo(0, binding.rvSticker.top + it.top)
                }
            }

            stickerList?.let {
                if (it.showStore) {
                    binding.btnStickerStore.visibility = View.VISIBLE
                    binding.rvEmoticonTab.setPadding(DisplayUtils.dpToPx(this, 4.0), 0, DisplayUtils.dpToPx(this, 4.0), 0)
                } else {
                    binding.btnStickerStore.visibility = View.GONE
                    binding.rvEmoticonTab.setPadding(DisplayUtils.dpToPx(this, 16.0), 0, DisplayUtils.dpToPx(this, 4.0), 0)
                }
            }

            stickerList?.items?.let { stickerFullList ->
                val originalStickerOrderString = StickerPrefs.getStickerOrder(this, currentBookmark.stageId ?: "",  currentStageInfo?.user?.id ?: "")
                // The saved order is a "|"-separated list of sticker ids, and an empty string
                // means no saved order; the hidden ids below use the same format.
                val originalStickerOrder = if (originalStickerOrderString.isEmpty()) null else originalStickerOrderString.split("|")

                val hiddenStickersString = StickerPrefs.getHiddenStickers(this, currentBookmark.stageId ?: "",  currentStageInfo?.user?.id ?: "")
                val hiddenStickers = if (hiddenStickersString.isEmpty()) null else hiddenStickersString.split("|")

                // Stickers missing from the saved order get negative sort values so they come first
                var sort = 0
                // Walking from the end gives new stickers falling negative values that still sort
                // in list order. Saved order "a|b" with list [a, c, b, d]: d gets -1, b 1, c -2, a
                // 0, so sorting yields c, d, a, b. A sticker in the saved order takes its saved
                // index.
                for (index in stickerFullList.indices.reversed()) {
                    val item = stickerFullList[index]
                    if (originalStickerOrder != null && originalStickerOrder.contains(item.stickerId)) {
                        item.sort = originalStickerOrder.indexOf(item.stickerId)
                    } else {
                        sort--
                        item.sort = sort
                    }

                    // hidden is recomputed from the saved set on every load, overwriting whatever
                    // value the item carried.
                    item.hidden = hiddenStickers != null && hiddenStickers.contains(item.stickerId)
                }

                // From here sort counts grid cells, so each tab's sort is the position of its
                // set's first cell. With span 4 and a first set of 6 stickers, its tab gets 0, the
                // set fills cells 0 to 5, two fillers take 6 and 7, and the next tab gets 8.
                sort = 0
                var tabIndex = 0
                stickerFullList.sortedWith(compareBy<StickerDetailResponse> { it.sort }).forEach { sticker ->
                    if (sticker.hidden) {
                        // Hidden stickers are held in hiddenStickerTabs rather than shown as tabs;
                        // they take the current tabIndex without advancing it, so the next visible
                        // tab gets the same index.
                        hiddenStickerTabs.add(
                            CircleEmoticonTabAdapter.TabItem(
                            sticker.stickerId,
                            sticker.name,
                            tabIndex,
                            sticker.tabImage,
                            sort,
                            tabIndex == 0
                        ))
                        return@forEach
                    }
                    sticker.items?.let { stickerItems ->
                        if (stickerItems.isNotEmpty()) {
                            emoticonTabAdapter.tabItems.add(
                                CircleEmoticonTabAdapter.TabItem(
                                    sticker.stickerId,
                                    sticker.name,
                                    tabIndex,
                                    sticker.tabImage,
                                    sort,
                                    tabIndex == 0
                                )
                            )

                            stickerItems.forEach {
                                // Each cell carries the sticker set's id and tabIndex, which the
                                // scroll listener reads; the animated image path falls back to the
                                // still one.
                                adapter.items.add(EmoticonResponseData.Item(it.stickerItemId, sticker.stickerId, it.imagePath, it.aniImagePath ?: it.imagePath, tabIndex))
                            }
                            sort += stickerItems.size
                            // tabIndex advances only for visible sets that have stickers, so it
                            // equals the tab's position in tabItems.
                            tabIndex++

                            // Fill the last grid row of this tab with empty cells
                            if ((stickerItems.size % span) != 0) {
                                val noStickerItemToAdd = span - (stickerItems.size % span)
                                for (i in 0 until noStickerItemToAdd) {
                                    adapter.items.add(null)
                                    sort += 1
                                }
                            }
                        }
                    }
                }
            }

            // The empty text counts real tabs only; the null entry is appended after this check.
            binding.txtStickerEmpty.visibility = if (emoticonTabAdapter.tabItems.size > 0) View.GONE else View.VISIBLE
            emoticonTabAdapter.tabItems.add(null)

            // The grid starts from the top after each rebuild.
            binding.stickerScrollView.scrollTo(0, 0)
            // While the grid scrolls, the tab of the sticker set at its top is selected and brought into view.
            binding.stickerScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                val cell = binding.rvSticker.findChildViewUnder(0f, (scrollY - binding.rvSticker.top).toFloat())
                    ?: return@OnScrollChangeListener
                val position = binding.rvSticker.getChildAdapterPosition(cell)
                if (position == RecyclerView.NO_POSITION) return@OnScrollChangeListener
                // a row's first cell is never a filler
                val tabIndex = adapter.items.getOrNull(position - position % span)?.tabIndex ?: return@OnScrollChangeListener
                emoticonTabAdapter.tabItems.forEachIndexed { index, tab ->
                    if (tab != null && tab.selected != (tab.index == tabIndex)) {
                        tab.selected = tab.index == tabIndex
                        emoticonTabAdapter.notifyItemChanged(index)
                    }
                }
                // tabIndex also serves as the tab's adapter position, since only visible non-empty
                // sets were added as tabs.
                horizontalLayoutManager.scrollToPosition(tabIndex)
            })
            binding.rvEmoticonTab.apply {
                setHasFixedSize(true)
                (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
                this.layoutManager = horizontalLayoutManager
                this.adapter = emoticonTabAdapter
            }
            binding.rvSticker.apply {
                setHasFixedSize(true)
                this.layoutManager = layoutManager
                this.adapter = adapter
            }
        }
    }





    /**
     * Switches the layout to mode and records lastMode. The shared steps run first (room chat list
     * and entry log once, top bar mode, chat height, alerts hidden, button icons), then each mode
     * adds its fragments to their containers and sets visibility, margins and the chat input.
     * Modes without a branch get only the shared steps.
     */
    fun updateMode(mode: CircleType, lastMode: CircleType) {

        // A notice hide still pending from the previous mode is dropped before the layout changes.
        try {handler.removeCallbacks(hideNoticeRunnable)} catch (e: Exception) { }
        this.currentMode = mode
        this.lastMode = lastMode
        try{
            // roomChatFragment is built once and not during Create; the entry log is a room entry
            // for viewers and a stage entry for the host side (chatMode 1).
            if (previewMode != RoomState.Create && roomChatFragment == null) {
                roomChatFragment = CircleBaseChatFragment.newInstance(CircleManager.requireRoomInfo().creatorId, CircleManager.requireBaseInfo().chat.channelId ?: "")
                if(chatMode != 1) {

                    CircleLogger.getInstance().logRoomEntry(DisplayUtils.formatUrl(currentBookmark.url ?: "", false, 6), CircleManager.requireRoomInfo(), currentStageInfo, CircleManager.requireRoomInfo())
                }else
                {
                    CircleLogger.getInstance().logStageEntry(DisplayUtils.formatUrl(currentBookmark.url ?: "", false, 6), CircleManager.requireRoomInfo(), currentStageInfo)
                }
            }
        }catch (e: Exception){
            // Chat setup and entry logging failures are ignored
        }


        // The top bar is created once with the first mode and afterwards only told each new mode.
        if (topFragment == null) {
            topFragment = TopFragment.newInstance(currentMode)
        }
        topFragment?.updateMode(currentMode)
        // chatHeight is computed before the branches, which use it for the chat container.
        updateChatHeight()
        hideLiveAlertLayouts()
        updateBottomButtonIcons()
        binding.landscapeView.visibility = View.GONE

        when (currentMode) {
            CircleType.TypeChat -> {
                if (isInPictureInPictureMode) {
                    isPictureInPictureModeCheck()
                }
                // The room list is told mode 1 in chat and 2 in every live mode.
                roomChatFragment?.setMessageListMode(1)

                topFragment?.let { addFragmentToContainer(it, R.id.containerTop) }
                if (chatFragment == null) {
                    chatFragment = CircleBaseStarChatFragment.newInstance(
                        CircleManager.requireRoomInfo().creatorId,
                        CircleManager.requireBaseInfo().chat.channelId,
                        CircleManager.requireBaseInfo().theme ?: ""
                    )
                }
                chatFragment?.let { addFragmentToContainer(it, R.id.containerStarChat) }
                roomChatFragment?.let { addFragmentToContainer(it, R.id.containerChat) }
                // Leaving for chat tears down the live and replay fragments and clears the
                // references, so the next TypeLiveHost or TypeLiveParticipant builds fresh ones.
                liveFragment?.let { removeFragment(it) }
                liveFragment = null
                liveEventFragment?.let { removeFragment(it) }
                liveEventFragment = null
                binding.topContainer.visibility = View.VISIBLE
                binding.starChatContainer.visibility = View.VISIBLE
                binding.chatContainer.visibility = View.VISIBLE
                // An expanded list gets chatHeight and the chat background; the star chat follows
                // it and is refreshed.
                if (roomChatFragment?.isExpanded() == true) {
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
                // In chat mode this reaches the drawer-open branches without the live check, which
                // runs only during a started live.
                updateChatPadding(true, true)
                binding.bottomBar.visibility = View.GONE
                binding.divider.setBackgroundColor(getColor(R.color.always_black012_a))
                // The action row is hidden on the host side and shown to viewers.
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
                    val stage_id = bookmark.stageId ?: ""
                    val prefs = PreferenceUtils.getPreferences(this)
                    val user_id = currentStageInfo?.user?.id ?: ""
                    // The flag key joins the prefix, stage id and user id with no separator; a
                    // missing flag reads true, so the guide shows until it is confirmed.
                    val lastShown = prefs.getBoolean("KEY_LAST_SHOW_POP_GUIDE" + stage_id+ user_id, true)
                    if (lastShown) {

                        // Once the guide is confirmed it is not shown again for this stage and user.
                        val dialog = GuideDialogFragment.newInstance {
                            prefs.edit().putBoolean("KEY_LAST_SHOW_POP_GUIDE" + stage_id + user_id, false).apply()
                        }

                        dialog.show(supportFragmentManager, "dialog_guide")


                    }
                }
            }
            CircleType.TypeLiveHost -> {
                roomChatFragment?.setMessageListMode(2)

                // The live fragment is built once: a Create launch uses the launch's chat URL and
                // token, a later one the entrance's userId and token, and usePlayback picks the
                // playback fragment.
                if (liveFragment == null) {
                    if (previewMode == RoomState.Create) {

                        liveFragment = if (usePlayback) {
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
                        liveFragment = if (usePlayback) {
                            PlaybackLiveFragment.newInstance(
                                roomPreview?.endpoint ?: "",
                                roomPreview?.key ?: "",
                                roomPreview?.liveEventId ?: "",
                                previewMode,
                                rotationType == RotationType.Portrait
                            )
                        } else {
                            DirectLiveFragment.newInstance(
                                CircleManager.requireBaseInfo().chat.userId,
                                CircleManager.requireBaseInfo().chat.token,
                                previewMode,
                                rotationType == RotationType.Portrait
                            )
                        }

                    }
                }

                // TypeLiveHost hides every chat surface, leaving only the live container visible.
                liveFragment?.let { addFragmentToContainer(it, R.id.containerLive) }
                binding.topContainer.visibility = View.GONE
                binding.starChatContainer.visibility = View.GONE
                binding.chatContainer.visibility = View.GONE
                binding.chatPanel.setBackgroundColor(Color.TRANSPARENT)
                binding.inputBar.visibility = View.GONE
                // Drawer closed: on the host side the input padding narrows and the camera button
                // is hidden.
                updateChatPadding(false, false)
                binding.bottomBar.visibility = View.GONE
                binding.actionLayout.visibility = View.GONE
            }
            CircleType.TypeLiveHostStarted -> {
                roomChatFragment?.setMessageListMode(2)

                // A running host live shows the top bar and room list but not the star chat, with
                // 12dp padding instead of margins around the chat panel.
                topFragment?.let { addFragmentToContainer(it, R.id.containerTop) }
                roomChatFragment?.let { addFragmentToContainer(it, R.id.containerChat) }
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
                    val stage_id = bookmark.stageId ?: ""
                    val prefs = PreferenceUtils.getPreferences(this)
                    val user_id = currentStageInfo?.user?.id ?: ""
                    val lastShown = prefs.getBoolean("KEY_LAST_SHOW_POP_GUIDE" + stage_id+ user_id, true)
                    if (lastShown) {

                        val listener = {
                            prefs.edit().putBoolean("KEY_LAST_SHOW_POP_GUIDE" + stage_id + user_id, false).apply()
                        }
                        // TypeLiveHostStarted builds the guide in pop install mode with its popGuideListener,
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
            CircleType.TypeLiveParticipant -> {
                roomChatFragment?.setMessageListMode(2)
                // TypeLiveParticipant always replaces the event fragment, so the stream restarts from the
                // current first live entry and the current rotation.
                liveEventFragment?.let { removeFragment(it) }
               // The playback URI appends the first live's token as a query: URL P and token T
               // give "P?token=T", and a missing token leaves "P?token=".
               liveEventFragment = if (usePlayback) {
                   val playbackUrl = CircleManager.requireBaseInfo().lives?.get(0)?.playbackUrl ?: ""
                   val uri = "$playbackUrl?token=${CircleManager.requireBaseInfo().lives?.get(0)?.token ?: ""}"
                   PlaybackLiveEventFragment.newInstance(uri, rotationType)

                } else {
                    // Without playback, the first live's liveEventId is passed as the recorded
                    // stream's URI.
                    val uri = CircleManager.requireBaseInfo().lives?.get(0)?.liveEventId ?: ""
                    RecordedLiveEventFragment.newInstance(uri, rotationType)

                }

                liveEventFragment?.let { addFragmentToContainer(it, R.id.containerLive) }

                topFragment?.let { addFragmentToContainer(it, R.id.containerTop) }
                roomChatFragment?.let { addFragmentToContainer(it, R.id.containerChat) }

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
                // Viewers always get chatHeight here, whether the list is expanded or not.
                layoutParamsBottom.height = chatHeight
                binding.chatContainer.layoutParams = layoutParamsBottom
                binding.inputBar.visibility = View.VISIBLE
                // The input bar is shown here, but chat padding is updated with both flags false,
                // unlike TypeChat and TypeLiveHostStarted.
                updateChatPadding(false, false)
                binding.bottomBar.visibility = View.VISIBLE
              binding.divider.setBackgroundColor(getColor(R.color.always_white012_a))
               binding.actionLayout.visibility = View.VISIBLE
               binding.actionIcon.imageTintList = ColorStateList.valueOf(getColor(R.color.always_white050_a))
               binding.actionText.setTextColor(getColor(R.color.dark_mode_text_secondary_a))
                // landscapeView must be set before updateVideoLayout, which reads its visibility
                // to choose the video band.
                val mode = CircleManager.requireBaseInfo().lives?.get(0)?.screenOrientationType
                if (mode == "LANDSCAPE") {
                   binding.landscapeView.visibility = View.VISIBLE
                }
                updateVideoLayout()
            }
            else -> {}
        }
    }


    /**
     * The refresh broadcast goes out after super.finish(), and only when finishWithTypeOne has set
     * lastBannerType to -1.
     */
    override fun finish() {
        super.finish()

        if(lastBannerType == -1 ){
            sendRefreshBroadcast()
        }
    }

    /**
     * Sent as a local broadcast, so only receivers registered with LocalBroadcastManager in this
     * process get it.
     */
    private fun sendRefreshBroadcast() {
        val intent = Intent("bstage.browser.ACTION_WEBVIEW_REFRESH")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Writes finishType 1 into the activity's own launch intent and returns that intent as the
     * result, so the caller reads the extra from the result data. The room was left, so the stage
     * page is refreshed (lastBannerType -1).
     */
    private fun finishWithTypeOne() {
        lastBannerType = -1
        intent.putExtra("finishType", 1)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Used when onCreateBase finds no entrance; lastBannerType stays as it was, so finish() sends
     * no refresh broadcast.
     */
    private fun finishWithTypeTwo() {
        intent.putExtra("finishType", 2)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * INVISIBLE counts as visible here; only GONE means the panel is closed.
     */
    private fun isPanelVisible(): Boolean = binding.panel.visibility != View.GONE
    private fun isOverlayVisible(): Boolean = binding.overlay.visibility == View.VISIBLE

    /**
     * Back from the host's live preview. With no earlier mode the screen finishes, and a
     * reconnecting host leaves the room first; from chat it returns to chat in portrait with no
     * earlier mode recorded; other earlier modes do nothing.
     */
    private fun closeCurrentMode() {
        when (lastMode) {
            CircleType.None -> {
                if (previewMode == RoomState.HostReconnect) {
                    getViewModel().leaveHostRoom(
                        CircleActivity.currentBookmark,
                        CircleManager.requireRoomInfo().id,
                        CircleManager.requireBaseInfo().chat.token
                    )
                }
                finish()
            }

            CircleType.TypeChat -> {
                if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // 가로모드일 경우 다시 돌려놓음
                updateMode(lastMode,CircleType.None)
            }
            else -> {
            }
        }
    }

    /**
     * commit is asynchronous, unlike addFragmentToContainer's commitNow, so the fragment is
     * removed later on the main thread.
     */
    private fun removeFragment(fragment: BaseFragment) {
        supportFragmentManager.commit {
            remove(fragment)
        }
    }

    /**
     * Hides the live alert banner (type 2) through the live fragment's host activity; a detached
     * fragment or a host of another class does nothing, and any exception is swallowed.
     */
    private fun refreshParentActivity() {
        try {
            liveFragment?.let { fragment ->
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
        // Each mode change adds its fragments again; one already added stays where it is (adding it twice throws),
        // so the add is done at once.
        if (fragment.isAdded) return
        supportFragmentManager.commitNow {
            add(containerViewId, fragment) // 기존 프래그먼트 유지, 새로 추가
        }
    }

    /**
     * Sends the input's text, with the pending reply and chosen sticker, through the room chat
     * list, logs it as a sticker or a message, then clears the input, reply and preview. The host
     * side keeps the keyboard up for the next message; other modes close it and restore the chat
     * height.
     */
    private fun sendChatMessage() {
        val text = binding.etChat.text.toString()
        // The text goes out as typed; nothing is sent while roomChatFragment is null.
        roomChatFragment?.send(text, replyMessage, selectedEmoticon)
        val isTabletMode = DisplayUtils.isTabletDevice(this)
        if (selectedEmoticon != null) {
            // ✅ 이모지 전송 로그
            val emoticon = selectedEmoticon
            CircleLogger.instance.logSendEmoticon(
                roomData = CircleManager.requireRoomInfo(),
                stageInfo = CircleActivity.currentStageInfo,
                bookMarkUrl = DisplayUtils.formatUrl(
                    CircleActivity.currentBookmark.url ?: "",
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
                roomData = CircleManager.requireRoomInfo(),
                stageInfo = CircleActivity.currentStageInfo,
                bookMarkUrl = DisplayUtils.formatUrl(
                    CircleActivity.currentBookmark.url ?: "",
                    false,
                    6
                ),
                isTabletMode = isTabletMode,
                isFullScreen = (currentMode == CircleType.TypeChat)
            )
        }

        // The input is cleared before its focus is read, so the emoticon button choice below
        // reflects the input after sending.
        binding.etChat.setText("")

        /* ✅ 전송 후 이모티콘 버튼 표시 상태 갱신 */
        val hasFocus = binding.etChat.isFocused
        if (hasFocus) {
            // 입력창이 포커스 상태면 이모티콘 버튼 표시
            binding.emoticonButton.visibility = View.VISIBLE
        } else {
            // 포커스 없으면 이모티콘 버튼 숨김
            binding.emoticonButton.visibility = View.GONE
        }

        replyMessage = null
        binding.replyPreview.visibility = View.GONE

        // ✅ 상단 Reply 아이콘 제거
        binding.etChat.setCompoundDrawables(null, null, null, null)
        binding.etChat.compoundDrawablePadding = 0

        // ✅ 패딩 재적용 (여백 원래대로 복원)
        updateChatPadding(true, false)

        resetPreview()

        if(chatMode != 1){
            // 채팅 아닌 모드일때만 키보드 내려가게
            binding.etChat.clearFocus()

            // ✅ 중요: 전송 후 채팅방 패널 높이 복원로직
            if (currentMode == CircleType.TypeChat && !isChatLayoutCollapsed) {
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
    /**
     * Back closes the innermost layer first: the emoticon panel, then the bottom panel through
     * hideKeyboard, then the host preview through closeCurrentMode. Otherwise it leaves the room
     * through finishCircle(false), which asks a host to confirm.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isPanelVisible()) {
            // ✅ 키보드 닫기 (포커스 제거)
            binding.etChat.clearFocus()

            if (currentMode == CircleType.TypeChat && !isChatLayoutCollapsed) {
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

            // Only a landscape request on a phone hides the navigation bar again.
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !isTablet) {
                hideSystemBars(false)
            }
            return
        }
        if (binding.bottomPanel.visibility == View.VISIBLE) {
            hideKeyboard()
            return
        }
        if (currentMode == CircleType.TypeLiveHost) {
            closeCurrentMode()
        }
        else {
            finishCircle(false)
            // Viewers also log the back press; the host side does not.
            if(chatMode != 1){
                CircleLogger.instance.logBackPress(
                    CircleManager.requireRoomInfo(),
                    CircleActivity.currentStageInfo,
                    bookmarkUrl = DisplayUtils.formatUrl(CircleActivity.currentBookmark.url ?: "", false, 6),
                    target = "backpress"
                )
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            // A landscape request becomes portrait; any other request becomes landscape.
            R.id.buttonFullScreen -> {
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
                // The keyboard closes before the plus button's log is sent and the bookmark is
                // added.
                hideKeyboard()

                val logger = CircleLogger.getInstance()
                val host = DisplayUtils.formatUrl(currentBookmark.url ?: "")
                val stageInfo = currentStageInfo
                val roomInfo = CircleManager.requireRoomInfo()
                val isLandscape = DisplayUtils.isLandscape(this)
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
                val sender = CircleLogger.getInstance()
                sender.send(
                    sendData,
                    LogHelpers.startLogUrl(sender, host, "/").append(logger.logPath).toString()
                )
                // The callback result is shown as a message on the root view.
                viewModel.addBookmark(currentBookmark, CircleManager.requireRoomInfo().id) {
                    Extension.showMessage(this, binding.root, it)
                }
            }

            R.id.buttonEmoticon, R.id.buttonBottomEmoticon -> {
                // The bottom emoticon button is blocked while loading, with a message unless in
                // picture-in-picture; otherwise it opens the input row before the toggle below.
                if(v?.id == R.id.buttonBottomEmoticon){
                    if(isLoading){
                        val root = binding.root
                        val message = getString(R.string.p00142)
                        if (!isInPictureInPictureMode) {
                            Extension.showMessage(this, root, message)
                        }
                        return
                    }
                    binding.layoutChatInput.visibility = View.VISIBLE
                    viewModel.chatInputVisible.value = true
                }

                // Second tap: the keyboard returns in place of the panel, which stays INVISIBLE,
                // with the input focused and the icon back to the emoticon.
                if (isChatDisabled) {
                    setEmoticonVisible(false, false)
                    isChatDisabled = false
                    binding.layoutChatInput.visibility = View.VISIBLE
                    binding.imageInputToggle.setImageResource(R.drawable.ic_circle_chat_emoticon)
                    viewModel.chatInputVisible.value = true
                    binding.etChat.requestFocus()

                    val imm =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(binding.etChat, 0) // 1. show
                } else {
                    // A LayoutTransition animates the input row while the panel opens.
                    binding.layoutChatInput.layoutTransition = LayoutTransition()

                    if(currentMode == CircleType.TypeChat) {
                        // The chat background and the fragment's emoticon mode change only in chat
                        // mode, only when the chat layout is not collapsed, and only on the first open
                        // while the panel is hidden.
                        if (!isChatLayoutCollapsed) {
                            if (!isPanelVisible()) {
                                val lp = binding.layoutEmoticonPanel.layoutParams as ConstraintLayout.LayoutParams
                                val height = PreferenceUtils.getPreferences(this).getInt("KEY_KEYBOARD_HEIGHT", 800)

                                // Space left above the keyboard after 182dp, 48dp and 52dp; the
                                // result is written to the log.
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
                    // isChatDisabled marks the panel as open in place of the keyboard, which is
                    // hidden right after while the input keeps focus.
                    isChatDisabled = true

                    val imm =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(binding.etChat.windowToken, 0) // 1. hide
                    binding.etChat.requestFocus()
                }
                // Send button visibility is checked again after either branch.
                updateSendButtonVisibility()
            }

            R.id.buttonChatSend -> {
                sendChatMessage(); }
            R.id.buttonReplyClose -> {
                // Closing a reply clears the quote, its icon and padding, then checks the send
                // button again.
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

            // Opening the plain input: blocked while loading, like the emoticon button; otherwise
            // the keyboard is shown with the input focused.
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
                viewModel.chatInputVisible.value = true
                binding.etChat.requestFocus()

                val imm =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(binding.etChat, 0) // 1. show
                showSystemBars()
            }
            R.id.iconEmoticonTabPlus -> {
                LogHelpers.logMessage("url = ", currentBookmark.url, "max")
                LogHelpers.logMessage("directUrl = ", currentBookmark.directUrl, "max")

                // copy() leaves currentBookmark untouched; only the copy gets the store URL.
                val bookMark = currentBookmark.copy()
                // Store URL: the formatted bookmark URL, the theme parameter with DARK or LIGHT,
                // then sourceType=POP and the room id as sourceId; room 42 in light mode ends in
                // "LIGHT&sourceType=POP&sourceId=42".
                bookMark.directUrl = DisplayUtils.formatUrl(bookMark.url) + Constants.THEME_PARAM + (if(DisplayUtils.isDarkMode(this)) "DARK" else "LIGHT") + "&sourceType=POP" + "&sourceId=" + CircleManager.requireRoomInfo().id
                LogHelpers.logMessage("directUrl = ", bookMark.directUrl, "max")

                val fragment = WebViewFragment.newInstance(bookMark)
                // The sheet asks the web view whether it can go back, and back presses and
                // dismissal are handed to the fragment.
                val sheet = WebViewBottomSheet(fragment) { fragment.canGoBack() }
                sheet.onBack = { fragment.goBack() }
                sheet.onDismiss = { fragment.onSheetDismissed() }
                sheet.show(supportFragmentManager, "bs_webview")

                val logger = CircleLogger.getInstance()
                val host = DisplayUtils.formatUrl(currentBookmark.url ?: "")
                val stageInfo = currentStageInfo
                val roomInfo = CircleManager.requireRoomInfo()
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
                val sender = CircleLogger.getInstance()
                LogHelpers.appendAndSend(
                    LogHelpers.startLogUrl(sender, host, "/"),
                    logger.logPath,
                    sender,
                    sendData
                )
            }
        }
    }
    /**
     * The star feed's row taps (ChatAction), as the room chat's rows do them: a reply quotes the message above the input,
     * as does an edit (the room's rows have no edit of their own), and a link opens in the browser.
     */
    private val starChatActions = object : ChatAction.Listener {
        override fun onEditMessage(index: Int, item: ChatMessageViewItem) = showReplyMessage(item.baseMessage)
        override fun onReplyMessage(index: Int, item: ChatMessageViewItem) = showReplyMessage(item.baseMessage)
        override fun onClickedUrl(index: Int, url: String) {
            roomChatFragment?.openLink(url)
        }
    }

    /**
     * Builds the screen: binding, click routing, flags from the launch intent, input listeners,
     * view model observers and the live service. A host creating a live connects the service with
     * the launch credentials; any other launch enters the room through the view model, or finishes
     * with finishType 2 when no entrance was set. The sticker request and the broadcast receiver
     * come last.
     */
    override fun onCreateBase(savedInstanceState: Bundle?) {
        binding = CircleActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        listOf(
            binding.buttonFullScreen, binding.buttonPlus, binding.buttonBottomPlus, binding.buttonEmoticon,
            binding.buttonBottomEmoticon, binding.buttonChatSend, binding.buttonReplyClose, binding.buttonSelectedEmoticonClose,
            binding.layoutChatHidden, binding.buttonBottomChat, binding.iconEmoticonTabPlus
        ).forEach { it.setOnClickListener(this) }
        // The star feed's row actions go to this instance; onDestroy clears the listener only if
        // it still points here, so a newer screen's listener survives.
        ChatAction.listener = starChatActions
        BaseActivity.applyRootInsets(this, binding.layoutRootInner)
        backEnabled = false
        createdAtMillis = System.currentTimeMillis()


        // On tablets the overlay view is shown, and tapping it leaves the room as back would.
        if(DisplayUtils.isTabletDevice(this)){
            binding.viewOverlay.visibility = View.VISIBLE
            binding.viewOverlay.setOnClickListener {
                finishCircle(false)
            }
        }

        val countryCode = DisplayUtils.getCountryCode().lowercase(
            Locale.ROOT)
        // The country code is lowercased with the root locale, so the result does not depend on
        // the device language.
        RegionConfig.countryCode = countryCode
        binding.videoRotate.setOnClickListener{
            swapVideoContent(currentVideoView)
        }
        // The photo button: the room's chat asks for storage (request 10001), then opens the picker.
        binding.photoContainer.setOnClickListener {
            @Suppress("DEPRECATION")
            roomChatFragment?.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 10001)
        }
        // The host's camera button (shown to the host, chatMode 1): from chat to the live's preview, and back to chat.
        binding.cameraContainer.setOnClickListener {
            switchMode(if (currentMode == CircleType.TypeChat) CircleType.TypeLiveHost else CircleType.TypeChat, currentMode, rotationType)
        }

        // The screen stays on while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        isPrivateMessage = intent?.getBooleanExtra("isPrivateMessage", false) ?: false
        // A private conversation sets screenType 3 for BaseActivity.
        if(isPrivateMessage) screenType = 3

        val type: Int = intent.getIntExtra("modeType", 0)
        // modeType and previewMode are enum ordinals; the defaults 0 and 1 pick CircleType's first
        // constant and RoomState's second.
        currentMode = CircleType.values()[type]

        previewMode = RoomState.values()[intent.getIntExtra("previewMode", 1)]

        ViewCompat.setOnApplyWindowInsetsListener(
            binding.layoutRoot
        ) { _, insets ->
            insets
        }

        binding.extendButton.setOnClickListener {
            // The orientation follows the sensor again, within the user's rotation setting.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            // Screen mode cycle: Split goes to AllRemain, after which AllRemain and Remain
            // alternate; any other mode returns to Split.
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
                // The first focus logs "first" once; every focus then logs a Create event with the
                // URL of the video shown now.
                if(firstChat){
                    CircleLogger.instance.first(CircleManager.circleId(), currentStageInfo, currentMode, isRtmp, isPrivateMessage)
                    firstChat = false
                }
                val url = if(currentVideoView == 2) mUrl2 else mUrl1
                if(DisplayUtils.VIEW_LOG) Log.d(
                    "max",
                    "첫채팅 / Chat log Create 안찍힐경우 \nmUrl1 = $mUrl1 \nmUrl2 = $mUrl2"
                )
                CircleLogger.instance.Create(CircleManager.circleId(), url, currentStageInfo, currentMode, isRtmp, false)
            } else{
                // Losing focus hides the keyboard for whatever view has focus now, if any.
                currentFocus?.let {
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                }
            }
        }
        // Any editor action hides the overlay; only DONE sends non-blank text and clicks
        // layoutSend, and returning true consumes that action.
        binding.editInput.setOnEditorActionListener { _, actionId, _ ->
            binding.viewOverlay.visibility = View.GONE
            if(actionId == EditorInfo.IME_ACTION_DONE){
                var text = binding.editInput.text.toString()
                if (text.isNotBlank())
                    sendMessage(text, false)
                binding.layoutSend.performClick()
                true
            } else false
        }
        val editWatcher = object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(text: Editable?) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Counts and stores the text without control characters: "a", tab, "b", newline,
                // "c" becomes "ab", newline, "c", counted as 4.
                val removedText = removeSpecialCharacter(text ?: "")

                getViewModel().setLimitTextLength(removedText.count())
                getViewModel().setInputText(removedText)

                if(removedText.isNotBlank()){
                    binding.layoutSend.isSelected = true
                    // Non-blank text selects the send layout; the send icon lights up only for
                    // text messages (messageType 0).
                    if(messageType == 0) binding.iconSend.isSelected = true
                }else{
                    binding.layoutSend.isSelected = false
                    binding.iconSend.isSelected = false
                }
            }
        }
        binding.editInput.addTextChangedListener(editWatcher)

        // The room's mode (CHAT / LIVE) picks the screen's: a host goes on with the live started, a viewer watches it.
        // A mode already shown is not shown again; a live being created goes on in startLive's continuation.
        getViewModel().modeChange.observe(this, Observer { mode ->
            val live = if (CircleManager.baseInfo?.chat?.host == true) CircleType.TypeLiveHostStarted else CircleType.TypeLiveParticipant
            val shown = if (mode == "LIVE") live else CircleType.TypeChat
            // The top bar's mode stands for the mode currently shown, so a mode equal to it skips
            // updateMode.
            if (previewMode != RoomState.Create && shown != topFragment?.mode) updateMode(shown, currentMode)
        })

        getViewModel().isFullScreen.observe(this, Observer {isFullScreen ->
            setFullScreen(isFullScreen)
        })

        getViewModel().liveStatusEvent.observe(this, Observer{mode ->
            changeRoomState(mode)
        })

        // The count goes to the label and the top bar; tablets also pass it to CircleManager's
        // callback.
        getViewModel().totalCount.observe(this, Observer {totalCount ->
            binding.totalCount.text = totalCount.toString()
            topFragment?.participantCount = totalCount

            if(DisplayUtils.isTabletDevice(this)){
                CircleManager.instance?.callback?.onTotalCountUpdate(totalCount)
            }
        })

        // The room is entered: its Firestore documents are followed and the heartbeat runs (once each).
        getViewModel().roomState.observe(this, Observer {
            isReady = true
            // Firestore is followed only when the secondary Firebase app could be set up and no
            // listener exists yet; the heartbeat starts only when none runs.
            if (chatListener == null && CircleManager.initSecondaryFirebase(this) != null) observeFirestore(this)
            if (pollTimer == null) startHeartbeatTimer()
        })

        // Joined: a Sendbird room's platform is readied with the entrance's chat credentials (the host's own launch did
        // that above; the BMF chat connects in its fragment).
        getViewModel().participantEvent.observe(this, Observer { entrance ->
            // a viewer plays the room's first live from its playback URL; one without (a past live event) from its recording
            usePlayback = !entrance.lives?.firstOrNull()?.playbackUrl.isNullOrEmpty()
            if (previewMode != RoomState.Create && entrance.chat.platformType == "SENDBIRD") {
                askService?.connect(this, entrance.chat.appId, entrance.chat.userId, entrance.chat.token, onLiveInit) { }
            }
        })

        getViewModel().liveStatus.observe(this, Observer { changeRoomState(it) })

        getViewModel().price.observe(this, Observer { updatePrice(this, it) })

        getViewModel().stickerList.observe(this, Observer {
            stickerList = it
            // Called with false, so an empty answer shows the empty state instead of requesting
            // again.
            loadStickers(false)
        })

        // rotationType is an ordinal too; the default 2 picks RotationType's third constant.
        rotationType = RotationType.values()[intent.getIntExtra("rotationType", 2)]
        if(currentMode == CircleType.TypeLiveHost && previewMode == RoomState.Create){
            sendbirdAppId = intent?.getStringExtra("sendbirdAppId")
            sendbirdUserId = intent?.getStringExtra("sendbirdUserId")
            chatToken = intent?.getStringExtra("sendbirdToken")
            roomTitle = intent?.getStringExtra("roomTitle")
            roomTheme = intent?.getStringExtra("theme")
            showParticipantCount = intent?.getBooleanExtra("showParticipantCount", false)?: false
            livePlatformType = intent?.getStringExtra("roomLivePlatformType")
            // isRtmp is true when the launch names the "IVS" platform, which selects
            // IvsLiveService.
            isRtmp = livePlatformType == "IVS"

            // A landscape live requests landscape before the service connects.
            if(rotationType == RotationType.Landscape){
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            askService = if(isRtmp){
                IvsLiveService()
            }else{
                RtmpLiveService()
            }
            DisplayUtils.log("roomLivePlatformType=$livePlatformType / isRtmp=$isRtmp", "max")
            val appId = this.sendbirdAppId ?: ""
            val userId = this.sendbirdUserId ?: ""
            val accessToken = this.chatToken ?: ""

            // Connects with the launch credentials, using empty strings for missing extras.
            askService?.connect(
                this,
                appId,
                userId,
                accessToken,
                onLiveInit,
                // connected: the host's preview (the live area) shows
                { connected -> if (connected) updateMode(currentMode, lastMode) }
                )
        }else{
            val isInitCircleBaseResponseData = baseInfo != null
            // Outside Create, IVS is also chosen when an entrance exists and either the room's
            // available platform or its first live's platform is "IVS".
            val isInitCircleConfiguration = isInitCircleBaseResponseData && (CircleManager.instance.getAvailableLiveRoomPlatformType() == "IVS" || CircleManager.instance.getLives()?.get(0)?.platformType == "IVS")
            livePlatformType = intent?.getStringExtra("roomLivePlatformType")
            isRtmp = livePlatformType == "IVS" || isInitCircleConfiguration

            DisplayUtils.log("roomLivePlatformType=$livePlatformType / isRtmp=$isRtmp / isInitCircleBaseResponseData=$isInitCircleBaseResponseData", "max")

            askService = if(isRtmp){
                IvsLiveService()
            }else{
                RtmpLiveService()
            }

            // With an entrance, the room is entered by CircleManager's id ("" when null); without
            // one, the screen closes with finishType 2 before any room call.
            if(isInitCircleBaseResponseData) getViewModel().enterRoom(currentBookmark, "${CircleManager.instance.getId()?: ""}")
            else finishWithTypeTwo()
        }

        if(DisplayUtils.isTabletDevice(this)){
            binding.viewOverlay.text = "Chat Start! / isRtmp=$isRtmp"
        }
        // Requests stickers at start; the answer returns through the stickerList observer.
        loadStickers(true)
        try {
            // Errors reading the theme are swallowed, so a missing entrance does not stop the
            // screen from opening.
            applyThemeColor(CircleManager.instance.getTheme() ?: "")
        } catch (_: Exception) { }

        val filter = IntentFilter("bstage.browser.ACTION_STICKER_UPDATE").apply {
            addAction("bstage.browser.ACTION_PIP_END_MAXIMIZE")
            addAction("bstage.browser.ACTION_PIP_ACTIVITY_FINISH")
        }
        // Registered with LocalBroadcastManager, so only local broadcasts from this process reach
        // it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter)
    }

    /**
     * Tears down what the screen set up: the star feed listener, pending hide runnables, Firestore
     * listeners and timers, shared ask data and chatMode, the shared bookmark, temporary files and
     * the receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (ChatAction.listener === starChatActions) ChatAction.listener = null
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
        chatMode = 3

        // && binds tighter than ||, so the bookmark is kept for a host creating a live or for any
        // private conversation, and reset otherwise.
        if(previewMode == RoomState.Create && currentMode == CircleType.TypeLiveHost || isPrivateMessage){

        } else {
            currentBookmark = BookMarkViewItem(-1, "", "", "")
        }

        // Each listed file is deleted if it still exists, and failures are ignored file by file.
        synchronized(lock) {
            for (file: File in messageList) {
                try {
                    if (file.exists()) file.delete()
                } catch (ignore: Exception) { }
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver)
    }

    /**
     * Pausing stops the heartbeat; onResume restarts it because isPaused is set.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        pollTimer?.cancel()
        pollTimer = null
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // In picture-in-picture, Sendbird's automatic background detection is turned off, so the
        // SDK does not treat the small window as the app leaving the foreground; it is turned back
        // on when the window is restored.
        if(isInPictureInPictureMode){
            DisplayUtils.log("pip 모드", "pipss")
            if(SendbirdChat.isInitialized()){
                SendbirdChat.setAutoBackgroundDetection(false)
                DisplayUtils.log("set autoBackgroundDetection false", "pipss")
            }
            // Content is made INVISIBLE in picture-in-picture, keeping its layout, and shown again
            // on return.
            binding.layoutRootInner.visibility = View.INVISIBLE
            if(DisplayUtils.isTabletDevice(this)){
                binding.viewOverlay.visibility = View.GONE
            }
            if (CircleManager.isActiveRoom()) CircleLogger.instance.logPipMode(CircleManager.circleId(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark.url ?: ""), true)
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
            if (CircleManager.isActiveRoom()) CircleLogger.instance.logPipMode(CircleManager.circleId(), currentStageInfo, DisplayUtils.formatUrl(currentBookmark.url ?: ""), false)
            // Leaving picture-in-picture while the lifecycle is only CREATED means the window was
            // closed rather than expanded, so the room is left without the confirm dialog.
            if(lifecycle.currentState == Lifecycle.State.CREATED){
                finishCircle(true)
            }else if(lifecycle.currentState == Lifecycle.State.STARTED){
            }else if(lifecycle.currentState == Lifecycle.State.RESUMED){
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Launches the finish screen held back during picture-in-picture; onStart calls this as
        // well.
        checkPipOutFinish()
        // Only a resume after a pause restarts the heartbeat and, in a private conversation, hides
        // the keyboard 500 ms after a 10 ms post.
        if(isPaused) {
            isPaused = false
            startHeartbeatTimer()
            binding.editInput.postDelayed({
                privateMessageLayoutHide(500)
            }, 10)
        }
    }

    override fun onStart() {
        super.onStart()
        checkPipOutFinish()
    }


    /**
     * Enters picture-in-picture when the user leaves the app, only for a viewer (chatMode not 1)
     * in a live mode with canEnterPip, outside Create, and with Sendbird initialized. Without the
     * picture-in-picture app-op, the system picture-in-picture settings open for this package
     * instead.
     */
    override fun onUserLeaveHint() {
        DisplayUtils.log("showPip> ${previewMode} || ${chatMode} || $currentMode || ${canEnterPip}", "max")
        if (chatMode != 1) {
            if (currentMode != CircleType.TypeChat && canEnterPip) {
                if (previewMode != RoomState.Create) {
                    try {
                        val appOpsManager =
                            getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
                        // checking pip permission
                        val pipGranted =
                            appOpsManager?.let {
                                // API 29+ uses unsafeCheckOpNoThrow and older versions
                                // checkOpNoThrow; a missing AppOpsManager counts as MODE_ERRORED,
                                // that is, no permission.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    it.unsafeCheckOpNoThrow(
                                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                                        Process.myUid(),
                                        packageName
                                    )
                                } else {
                                    it.checkOpNoThrow(
                                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                                        Process.myUid(),
                                        packageName
                                    )
                                }
                            } ?: AppOpsManager.MODE_ERRORED

                        val hasPipPermission: Boolean = pipGranted == AppOpsManager.MODE_ALLOWED

                        // Errors in the permission check are swallowed, and picture-in-picture is
                        // then tried anyway.
                        if(hasPipPermission.not()) {
                            startActivity(Intent(
                                "android.settings.PICTURE_IN_PICTURE_SETTINGS", // Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS is hidden API
                                Uri.parse("package:${packageName}")))
                            return
                        }
                    }catch (e : Exception) {}
                    if (SendbirdChat.isInitialized()) {
                        if (pipParamsBuilder == null) {
                            pipParamsBuilder = PictureInPictureParams.Builder()
                        }
                        // A landscape live gets a 16:9 window, anything else 9:16.
                        val rational =
                            if (rotationType == RotationType.Landscape) {
                                Rational(16, 9)
                            } else {
                                Rational(9, 16)
                            }
                        // The source rect hint is optional: a missing liveEventFragment, binding or
                        // liveFrame gives null and no hint is set.
                        val visibleRect = try {
                            DisplayUtils.log("binding.containerLive.width = ${liveEventFragment?.binding?.liveFrame?.width}", "pip")
                            DisplayUtils.log("binding.containerLive.height = ${liveEventFragment?.binding?.liveFrame?.height}", "pip")
                            liveEventFragment?.binding?.liveFrame?.run {
                                val visibleRect = Rect()
                                try {
                                    getGlobalVisibleRect(visibleRect)
                                } catch (e: Exception) {
                                }
                                visibleRect
                            }
                        } catch (e: Exception) {
                            null
                        }
                        DisplayUtils.log("visibleRect = ${visibleRect}", "pip")
                        // setAspectRatio returns the builder, so let goes on with it; the expanded
                        // ratio is set only from API 33.
                        pipParamsBuilder?.setAspectRatio(rational)?.let {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                it.setExpandedAspectRatio(rational)
                            }
                            if (visibleRect != null) {
                                it.setSourceRectHint(visibleRect)
                            }
                            if(SendbirdChat.isInitialized()) {
                                SendbirdChat.setAutoBackgroundDetection(false)
                            }
                            // Background detection is turned off right before entering, ahead of
                            // the mode-change callback.
                            enterPictureInPictureMode(it.build())
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends through the view model with the room id and the room's chat id, so roomInfo must be
     * set.
     */
    fun sendTextMessage(
        message: String,
        customType: String
    ) {
        viewModel.sendTextMessage(
            currentBookmark,
            CircleManager.requireRoomInfo().id,
            CircleManager.requireRoomInfo().chat.id,
            message,
            customType
        )
    }

    fun sendMediaMessage(
        messageType: String,
        filePath: String
    ) {
        viewModel.sendMediaMessage(currentBookmark, CircleManager.requireRoomInfo().id, CircleManager.requireRoomInfo().chat.id, messageType, filePath)
    }

    /**
     * Returns to chat from any mode: keyboard closed, portrait requested, layout switched with the
     * old mode kept as lastMode, and a bottom notice unless in picture-in-picture. anim also
     * applies the entrance theme again, ignoring errors.
     */
    fun showChatMode(anim: Boolean) {
        hideKeyboard()
        // Portrait is set only when it differs,
        // to avoid a redundant orientation request.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        updateMode(CircleType.TypeChat, currentMode)
        if (!isInPictureInPictureMode) {
            BottomNotice(
                binding.layoutBottom,
                getString(R.string.p00129)
            ).bar.show()
        }
        if (anim) {
            try {
                applyThemeColor(CircleManager.requireBaseInfo().theme ?: "")
            } catch (e: Exception) {
            }
        }
    }

    fun navigateToFinish(createTime: String, finishTime: String, needToResumeUI: Boolean) {
        try {
            // Both pending hide runnables are removed first so neither can call showChatMode after
            // the finish screen has been requested.
            handler.removeCallbacks(hideRunnable)
        } catch (e: Exception) {
        }
        try {
            handler.removeCallbacks(hideRunnable2)
        } catch (e: Exception) {
        }
        try {
            hideKeyboard()
        } catch (e: Exception) {
        }

        // In picture-in-picture the finish screen waits: the flag is set and the screen restored,
        // and checkPipOutFinish launches it later without the times.
        if (isInPictureInPictureMode) {
            isPipOutPending = true
            restoreScreen()
        } else {
            if (this.isInPictureInPictureMode.not() && finishing.not()) {
                if (needToResumeUI) {
                    restoreScreen()
                }
                val bookMarkViewItem = currentBookmark
                val isHost = chatMode == 1
                val isPrivateMessage = isPrivateMessage
                val showParticipantCount = CircleManager.requireBaseInfo().showParticipantCount ?: false
                val intent = Intent(this@CircleActivity, CircleFinishActivity::class.java)
                intent.putExtra("bookMarkViewItem", bookMarkViewItem)
                intent.putExtra("isHost", isHost)
                intent.putExtra("isPrivateMessage", isPrivateMessage)
                intent.putExtra("showParticipantCount", showParticipantCount)
                intent.putExtra("createTime", createTime)
                intent.putExtra("finishTime", finishTime)
                startActivity(intent)
                // finishing is set before finish(), so a second finish request does nothing.
                finishing = true
                finish()
            }
        }
    }

    /**
     * Participants keep their colours. Otherwise Color.parseColor reads the string ("#007AFF"
     * works), and the colour is written into the entrance and the star chat. An unparsable string,
     * "" included, throws and is swallowed before anything changes.
     */
    fun applyThemeColor(color: String) {
        try {
            if(currentMode != CircleType.TypeLiveParticipant) {
                binding.themeBackground.setBackgroundColor(Color.parseColor(color))
                CircleManager.requireBaseInfo().theme = color
                chatFragment?.updateTheme(color)
            }

        } catch (e: Exception) {
        }
    }

    fun showAskDialog(summary: AskAnythingUserSummaryResponse, fakeType: Boolean) {
        // Once the notice is closed, the countdown to the question deadline runs.
        val dialog: BaseDialog = AskDialog(true, false, null, false, { startCountdown(summary, fakeType) }, 126)
        dialog.show(supportFragmentManager, "ask")
    }

    val hideRunnable = Runnable {
        try {
            // Acts only after 2000 ms without a touch: a touch at 10000 ms and a run at 11500 ms
            // give 1500, so nothing happens.
            if (SystemClock.elapsedRealtime() - lastTouch >= 2000L) {
                DisplayUtils.log("hideRunnable: ${Thread.currentThread().name}", "mode")
                showSystemBars()
                if (currentMode == CircleType.TypeLiveOwner) {
                    showChatMode(true)
                }
            }
        } catch (e: Exception) {}
    }
    /**
     * Same idle check as hideRunnable, without showing the system bars first.
     */
    val hideRunnable2 = Runnable {
        try {
            if (SystemClock.elapsedRealtime() - lastTouch >= 2000L) {
                DisplayUtils.log("hideRunnable: ${Thread.currentThread().name}", "mode")
                if (currentMode == CircleType.TypeLiveOwner) {
                    showChatMode(true)
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Acts only while landscape is requested: API 30+ shows only the navigation bar, and older
     * versions use flags that keep the status bar hidden.
     */
    fun showSystemBars() {
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.show(WindowInsets.Type.navigationBars())
            } else {
                window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    fun showReplyMessage(replyMessage: BaseMessage?) {
        this.replyMessage = replyMessage
        var msg: CharSequence? = replyMessage?.message

        binding.replyImage.visibility = View.GONE

        // customType is uppercased, so "emoticon" and "EMOTICON" both match. An emoticon's message
        // is JSON holding the text and image; an image reply shows placeholder text and a
        // thumbnail with 4dp corners.
        if(replyMessage?.customType?.uppercase() == "EMOTICON") {
            val data = Gson().fromJson(replyMessage.message, EmoticonMessageData::class.java)
            msg = data.message
            binding.replyImage.visibility = View.VISIBLE
            Glide
                .with(this)
                .load(data.item.img)
                .into(binding.replyImage)
        } else if(replyMessage?.customType?.uppercase() == "IMAGE") {
            val data = Gson().fromJson(replyMessage.message, FileMessageData::class.java)
            msg = getString(R.string.p00216)
            binding.replyImage.visibility = View.VISIBLE
            Glide
                .with(this)
                .load(data.item?.url ?: "")
                .transform(CenterCrop(), RoundedCorners((4.0 * resources.displayMetrics.density + 0.5).toInt()))
                .into(binding.replyImage)

        }

        // Text still empty after parsing falls back to a generic string.
        if(msg.isNullOrEmpty()) msg = getString(R.string.p00177)
        binding.replyLayout.visibility = View.VISIBLE

        if (replyMessage != null) {
            // The quote is the sender line from the chat adapter with the message on a new line;
            // without the room list nothing is written.
            binding.replyText.text = roomChatFragment?.circleChatAdapter?.buildSenderText(replyMessage, "", true, R.color.mode_text_primary_a, true)?.append("\n$msg")
        }
        val color = getColor(R.color.mode_text_tertiary_a)
        binding.replyText.setTextColor(color)
        val drawable = getDrawable(R.drawable.ic_circle_chat_reply)
        // setCompoundDrawables needs explicit bounds, so the icon is sized to its intrinsic size
        // and then tinted.
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable?.setTintList(
            ColorStateList.valueOf(
                getColor(R.color.mode_text_primary_a)
            )
        )
        binding.replyLabel.setCompoundDrawables(drawable, null, null, null)
        val padding =
            (8.0 * this@CircleActivity.resources.displayMetrics.density + 0.5).toInt()
        binding.replyLabel.compoundDrawablePadding = padding
        // On the host side this narrows the input padding and hides the camera button while the
        // quote shows.
        updateChatPadding(false, false)

        // The keyboard comes up for the reply once the preview has been laid out.
        binding.replyLabel.postDelayed({
            binding.etChat.requestFocus()
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(binding.etChat, 0)
        }, 500)
    }

    /**
     * Parses the question deadline and ticks a one-second timer until it passes. A missing or
     * unparsable deadline becomes -1, which counts as already past. A non-host with fakeType and
     * time left reloads the summary through clickAskFloatingButton.
     */
    fun startCountdown(summary: AskAnythingUserSummaryResponse, fakeType: Boolean) {
        val leftTime = (try {
            Date.from(
                Instant.from(
                    DateTimeFormatter.ISO_INSTANT
                        .withLocale(Locale.getDefault())
                        .parse(summary.questionFinishAt ?: "")
                )
            ).time
        } catch (e: Exception) {
            -1L
        })
        if (leftTime - System.currentTimeMillis() > 0) {
            if (CircleManager.requireBaseInfo().chat.userId != CircleManager.requireRoomInfo().creatorId) {
                if (fakeType) {
                    clickAskFloatingButton()
                }
            }
        }
        // Any earlier countdown is cancelled first, so only one ticks at a time.
        refreshTimer?.cancel()
        refreshTimer = null
        askUserSummary = summary
        refreshTimer = Timer()
        // Each tick checks the question deadline; once it has passed the ticking stops.
        val timeTask = object : TimerTask() {
            override fun run() {
                // The task cancels itself once the deadline has passed; with -1 that happens on
                // the first tick.
                if (leftTime - System.currentTimeMillis() <= 0) cancel()
            }
        }
        refreshTimer?.schedule(timeTask, 0L, 1000L)
    }

    /** Which of the two videos (mUrl1, mUrl2) is shown: 1 or 2. */
    var currentVideoView = 1
    var mUrl1: String? = null
    var mUrl2: String? = null
    /** Until the input is first focused: that focus is logged once as "first". */
    var firstChat = true
    /** Whether the room's live goes through IVS (IvsLiveService); see onCreateBase. */
    var isRtmp = false
    /** The kind of message being typed, 0 for text: the send icon lights up while there is text. */
    var messageType = 0
    // the host's live, from the extras of a Create launch
    var sendbirdAppId: String? = null
    var sendbirdUserId: String? = null
    var roomTheme: String? = null
    var showParticipantCount = false
    var livePlatformType: String? = null
    /** How the video and the chat share the screen; extendButton goes through the modes. */
    var screenMode = ScreenMode.Split
    /** When the user last touched the screen (SystemClock.elapsedRealtime), for the idle checks of hideRunnable(2). */
    var lastTouch = 0L

    /** The live platform's SDK answered its init (AskService.connect); only a failure is noted. */
    private val onLiveInit: (Boolean) -> Unit = { ok -> if (!ok) DisplayUtils.log("live platform init failed", "max") }

    /**
     * The broadcasts registered in onCreateBase: the stage's stickers changed; the PiP window is maximized or closed
     * (a screen that already left its room does not leave it again).
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "bstage.browser.ACTION_STICKER_UPDATE" -> {
                    // Dropping the list makes loadStickers request it again.
                    stickerList = null
                    loadStickers(true)
                }
                "bstage.browser.ACTION_PIP_END_MAXIMIZE" -> restoreScreen()
                "bstage.browser.ACTION_PIP_ACTIVITY_FINISH" -> if (isInPictureInPictureMode && !isFinishing) finishCircle(true)
            }
        }
    }

    /**
     * Every touch is stamped before dispatch, whether or not a child handles it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        lastTouch = SystemClock.elapsedRealtime()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Instance shortcut to the companion's banner helper for this activity.
     */
    fun showBannerAlert(bannerAlertType: Int, visible: Boolean, color: Int? = null, message: String? = null) =
        CircleActivity.showBannerAlert(this, bannerAlertType, visible, color, message)

    /** Sends [message] through the chat controller; with [withEmoticon] the chosen sticker goes along as its data. */
    fun sendMessage(message: String, withEmoticon: Boolean) =
        CircleActivity.sendMessage(this, message, if (withEmoticon) selectedEmoticon?.let { Gson().toJson(it) } else null)

    /**
     * Reads the room again (refreshRoom): its participant count, price, mode and status go to the observers. A room or
     * entrance given is kept first. Unless [force], nothing is asked while the screen is paused.
     */
    fun updateRoom(roomInfo: CircleRoomInfoResponseData?, baseInfo: CircleBaseResponseData?, force: Boolean) {
        roomInfo?.let { CircleManager.roomInfo = it }
        baseInfo?.let { CircleManager.baseInfo = it }
        // While paused, an unforced call still stores the given room and entrance but fetches
        // nothing.
        if (force || !isPaused) getViewModel().fetchStage(currentBookmark) { }
    }

    /** The host's heartbeat (every 3 s, on the timer's thread): the room is read again, so a started or changed live shows. */
    fun checkStartOrUpdateLive() = runOnUiThread { refreshRoom(this, true) }

    /** A viewer's heartbeat (every 12 to 18 s, on the timer's thread): the room is read again. */
    fun requestRefreshing() = runOnUiThread { refreshRoom(this) }

    /**
     * The room's status changed: a pause shows its banner, the end of the room its finish screen (the live's start and
     * end, from the room as the heartbeat last read it).
     */
    fun changeRoomState(status: Status) {
        when (status) {
            Status.PAUSED -> showBannerAlert(1, true)
            // The start time falls back from startedAt to createdAt, then to ""; a missing
            // finishedAt gives "".
            Status.FINISHED, Status.CLOSED ->
                navigateToFinish(CircleManager.roomInfo?.startedAt ?: CircleManager.roomInfo?.createdAt ?: "", CircleManager.roomInfo?.finishedAt ?: "", false)
            else -> showBannerAlert(1, false)
        }
    }

    /** The room's participant count, as its chat channel tells it. */
    fun setBarUserCount(count: Int) {
        binding.totalCount.text = count.toString()
        topFragment?.participantCount = count
    }

    /** The user was banned from the room's chat channel: the room is left. */
    fun finishChannel() = finishCircle(true)

    /**
     * Brings the screen back to full size from picture-in-picture (or the background); its onStart then runs
     * checkPipOutFinish.
     */
    fun restoreScreen() {
        binding.layoutRootInner.visibility = View.VISIBLE
        startActivity(Intent(this, CircleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /** Chat mode has no picture-in-picture window: inside one, the screen is brought back to full size. */
    fun isPictureInPictureModeCheck(): Boolean {
        if (isInPictureInPictureMode) restoreScreen()
        return isInPictureInPictureMode
    }

    /**
     * Sizes the video: a landscape video in a portrait screen gets a 16:9 band at the top (296:375 when that is under
     * 216dp, as updateOrientationLayout places its button); otherwise the video fills the screen.
     */
    fun updateVideoLayout() {
        val band = binding.landscapeView.visibility == View.VISIBLE && !DisplayUtils.isLandscape(this)
        val width = DisplayUtils.getScreenWidth(this)
        binding.liveContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
            // At density 3 and 1440 px wide, 810 exceeds 648, so the band is 810 px; at 1080 px
            // the 296:375 height of 852 is used. Outside the band the height is 0, matching
            // constraints down to the parent's bottom.
            height = if (!band) 0 else if (width * 9 / 16 > DisplayUtils.dpToPx(216)) width * 9 / 16 else width * 296 / 375
            bottomToBottom = if (band) ConstraintLayout.LayoutParams.UNSET else ConstraintLayout.LayoutParams.PARENT_ID
        }
        updateOrientationLayout()
    }

    /** Shows the other of the two videos (videoRotate); the input's chat log then names its URL. */
    fun swapVideoContent(view: Int) {
        // 1 becomes 2, 2 becomes 1, and any other value becomes 2.
        currentVideoView = if (view == 2) 1 else 2
    }

    /** Lays the screen out for [screenMode]: Remain leaves the video alone, AllRemain keeps the chat over the full video. */
    fun setScreenModeUI() {
        // Only Remain hides the chat panel; AllRemain and Remain both stretch the video to the
        // bottom.
        binding.chatPanel.visibility = if (screenMode == ScreenMode.Remain) View.GONE else View.VISIBLE
        if (screenMode == ScreenMode.Split) {
            updateVideoLayout()
        } else {
            binding.liveContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                height = 0
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
    }

    /** The live fills the screen (isFullScreen): the system bars and the chat step aside until it no longer does. */
    fun setFullScreen(isFullScreen: Boolean) {
        // Full screen hides both bars; leaving it shows the navigation bar only while landscape is
        // requested.
        if (isFullScreen) hideSystemBars(true) else showSystemBars()
        binding.chatPanel.visibility = if (isFullScreen) View.GONE else View.VISIBLE
    }

    /** The typed text without control characters (line breaks stay), as the input's text and length are counted. */
    fun removeSpecialCharacter(text: CharSequence): String = text.toString().replace(Regex("[\\p{Cc}&&[^\\n]]"), "")

    /** Back on the screen in a private conversation: the input's keyboard state is put away after [delay] ms. */
    fun privateMessageLayoutHide(delay: Int) {
        // Only private conversations act here; the keyboard closes after the delay.
        if (isPrivateMessage) handler.postDelayed({ hideKeyboard() }, delay.toLong())
    }
}
