package com.elrivan.bstage.browser.ui.circle

import android.Manifest
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.TranslateAnimation
import androidx.activity.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import c.h_2
import c.i_2
import com.elrivan.bstage.browser.network.data.AskAnythingCreatableResponse
import com.elrivan.bstage.browser.network.data.AskAnythingUserSummaryResponse
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomPreviewResponse
import com.elrivan.bstage.browser.network.data.EmoticonResponseData
import com.elrivan.bstage.browser.network.data.StickerListResponse
import com.elrivan.bstage.browser.ui.circle.data.FireStoreAskData
import com.elrivan.bstage.browser.ui.circle.data.FirestoreData
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app
import com.sendbird.android.message.BaseMessage
import d3.CircleActivityBinding
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.ui.base.BaseActivity
import t3.ChatController
import t3.ChatFragment
import t3.ChatFragment2
import t3.CircleEmoticonTabAdapter
import t3.CircleManager
import t3.CircleType
import t3.CircleViewModel
import t3.LiveEventFragment
import t3.LiveFragment
import t3.RoomEventHandler
import t3.RoomState
import t3.RotationType
import t3.TopFragment
import com.elrivan.bstage.browser.common.AesUtil
import com.elrivan.bstage.browser.util.DisplayUtils
import world.mnetplus.talk.aos.R

/**
 * 채팅 및 라이브스트리밍을 제어하는 메인 액티비티
 **/
class CircleActivity : BaseActivity(), View.OnClickListener {

    companion object {
        const val REQUEST_CODE = 0x52

        var chatMode = 3
        var roomInfo: CircleRoomInfoResponseData? = null
        var themeColor = "#007AFF"

        var backgroundColor = "#ffffff"

        var currentStageInfo : WebStageInfo? = null
        var baseInfo: CircleBaseResponseData? = null
        /**
         * A stageId of -1 and empty strings mark that no bookmark has been chosen yet.
         */
        var currentBookmark = BookMarkViewItem(-1,"","","")
        var createdAtMillis = System.currentTimeMillis()

        @JvmStatic
        fun updatePrice(activity: CircleActivity, price: Int) {
            // Does nothing when no chat fragment is attached. The price is grouped with thousands
            // separators, e.g. 1234567 becomes "1,234,567" under DecimalFormat("#,###").
            activity.chatFragment?.let {fragment ->
                fragment.priceText = fragment.getString(R.string.p00089).format(DecimalFormat("#,###").format(price))
                fragment.binding.tvPrice.text = DecimalFormat("#,###").format(price)
            }

        }

        @JvmStatic
        fun observeFirestore(activity: CircleActivity) {

            val store = Firebase.firestore(Firebase.app("secondary"))

            // The decrypted flavor picks the collection suffix: "dev" adds "-dev", "qa" adds
            // "-stage", and any other value keeps the bare "circle-room-ask" path.
            val flavor = AesUtil.getInstance().decrypt("nJPHOUpdU8p+HF3L6X+jWw==")
            var path = "circle-room-ask"
            if(flavor == "dev")
                path += "-dev"
            else if(flavor == "qa")
                path += "-stage"

            DisplayUtils.log(
                "document path = ${currentBookmark.stageId}-${CircleManager.requireRoomInfo().id}",
                "max"
            )

            // The document id joins the bookmark's stageId and the room id with a hyphen, e.g.
            // stage "s1" and room "42" give "s1-42". requireRoomInfo is called on each use, so the
            // room must already be set before this runs.
            var reference = store.collection(
                path
            ).document(currentBookmark.stageId + "-" + CircleManager.requireRoomInfo().id)

            // Both registrations are kept on the activity so they can be removed later; without
            // removal the listeners keep writing into this activity.
            activity.presenceListener = reference.addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                activity.askData = snapshot.toObject(FireStoreAskData::class.java)
            }

            // reference is reused for the second listener; the first registration is already held
            // in presenceListener, so reassigning the local does not detach it.
            reference = store.collection(CircleManager.requireRoomInfo().roomSyncDocument.col)
                .document(CircleManager.requireRoomInfo().roomSyncDocument.id)

            activity.chatListener = reference.addSnapshotListener { snapshot, e ->
                if (e != null || snapshot == null) return@addSnapshotListener
                activity.firestoreData = snapshot.toObject(FirestoreData::class.java)
            }

        }

        @JvmStatic
        fun sendMessage(activity: CircleActivity, message: String, data: String?) {
            // Blank or whitespace-only text is never sent; the success and failure callbacks
            // passed on are empty.
            if (message.isNotBlank()) {
                activity.chatController?.sendMessage(message, data, { }, { })
            }
        }

        @JvmStatic
        fun refreshRoom(activity: CircleActivity, force: Boolean = false) {
            activity.updateRoom(null, null, force)
        }

        // bannerAlertType: 1 = 일시정지, 2 = 라이브 알림, 3 = 네트워크 알림, 4 = 재연결 진행
        @JvmStatic
        fun showBannerAlert(activity: CircleActivity, bannerAlertType: Int, visible: Boolean, color: Int? = null, message: String? = null) {
            // Any type other than 1 to 4 falls through with no change. For type 3 the colour is
            // only applied when given, so a null colour keeps the card's current background.
            when (bannerAlertType) {
                1 -> {
                    activity.binding.layoutLivePause.visibility = if (visible) View.VISIBLE else View.GONE
                }
                2 -> {
                    activity.binding.layoutLiveAlert.visibility = if (visible) View.VISIBLE else View.GONE
                    // The text is set even when hiding, so passing null clears the label.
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

    private lateinit var binding: CircleActivityBinding

    // ViewModels
    private val viewModel by viewModels<CircleViewModel>()

    private val lock = Any()
    private val messageList = arrayListOf<Any>()
    private val isCompactMode = true

    private var messageList2 : List<Any>? = null
    private var isEmoticonOpen = false
    private var chatHeight = 0
    private var isPaused = false
    private var isDoubleMode = false
    private var isOTOMode = false
    private var isSelected = false
    private var isFinished = false
    private var stageCode: String? = null
    private var isChatable = false
    private var isEmoticonValid = false
    private var isLoading = false
    private var isHostMode = false
    private var active = false
    private var finishing = false

    private var rotationType = RotationType.None
    private var currentMode = CircleType.TypeChat
    private var lastMode = CircleType.None
    private var currentTheme: String? = null
    private var roomTitle: String? = null
    private var chatToken: String? = null
    private var inviteCode: String? = null
    private var roomOwner: String? = null
    private var previewMode = RoomState.ModeChange

    var askData: FireStoreAskData? = null
    var firestoreData: FirestoreData? = null
    var presenceListener: ListenerRegistration? = null
    var chatListener: ListenerRegistration? = null

    var currentMessage: BaseMessage? = null
    var roomPreview: CircleRoomPreviewResponse? = null
    var stickerList: StickerListResponse? = null
    var selectedEmoticon: EmoticonResponseData.Item? = null
    var askCreatable: AskAnythingCreatableResponse? = null
    var userSummary: AskAnythingUserSummaryResponse? = null

    var chatController: ChatController? = null
    var chatFragment: ChatFragment? = null
    var liveFragment: LiveFragment? = null
    var topFragment: TopFragment? = null
    var liveEventFragment: LiveEventFragment? = null
    var secondChatFragment: ChatFragment2? = null
    var emoticonTabAdapter: CircleEmoticonTabAdapter? = null

    var messageCount = 0
    var participantCount = 0
    var lastEmoticonIndex = -1
    var lastUpdatedAt = 0L

    private val instanceId = "테스트 메세지 입니다."

    private val handler: Handler = Handler(Looper.getMainLooper())
    private val roomEventHandler = RoomEventHandler(this)

    /**
     * The bar slides up 200 px over 300 ms and fillAfter keeps it at the end position, but it
     * stays laid out; hideRunnable2 is what removes it with GONE.
     */
    val hideRunnable = Runnable {
        val animation = TranslateAnimation(0f, 0f, 0f, -200f).apply {
            duration = 300
            fillAfter = true
        }
        binding.consControll.startAnimation(animation)
    }
    val hideRunnable2 = Runnable {
        binding.consControll.visibility = View.GONE
    }

    val bluetoothPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.BLUETOOTH_CONNECT,
    )

    private val activityResultLauncher = registerForActivityResult(h_2()) { }

    // 대기 중인 메시지 저장 리스트
    private val pendingMessages = ArrayList<BaseMessage>()

    // 마지막으로 처리된 메시지 ID
    private var lastMessageId: Long = -1L

    private val permissionLauncher = registerForActivityResult(h_2()) { }

    private val cameraLauncher = registerForActivityResult(i_2()) { }

    fun startLive(lastMode: CircleType, playUstream: String?, socketUrl: String?, previewMode: RoomState, roomId: String?, connectCam: Boolean?, connectMic: Boolean?, token: (() -> Unit)?) {
        getViewModel().fetchStage(currentBookmark) { }
        when {
            previewMode == RoomState.Create -> {
                // A new observer is added on each Create call; repeated calls stack observers on
                // the same LiveData.
                getViewModel().liveState.observe(this) {
                    DisplayUtils.log("live event = $it", "max")
                }
                // Cam alone gives ["VIDEO"], mic alone ["AUDIO"], both ["VIDEO", "AUDIO"], neither
                // an empty array; the order comes from assigning VIDEO first.
                var types = arrayOf<String>()
                if (connectCam == true) types = arrayOf("VIDEO")
                if (connectMic == true) types = types.plus("AUDIO")
                // Orientation is sent as "LANDSCAPE" only for RotationType.Landscape; every other
                // rotation value, including None, is sent as "PORTRAIT". A null roomOwner is sent
                // as an empty string.
                getViewModel().createLive(currentBookmark, inviteCode, "LIVE", roomOwner ?: "", isHostMode, playUstream, chatToken, socketUrl, types, if(rotationType == RotationType.Landscape) "LANDSCAPE" else "PORTRAIT") { token?.invoke() }
                // The broadcast goes out right after the create request is issued, not after token
                // is invoked, so listeners cannot assume the live has been created.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("bstage.browser.ACTION_FINISH_CIRCLE_CREATE"))
            }
            previewMode == RoomState.ModeChange || previewMode == RoomState.HostReconnect -> {
                var types = arrayOf<String>()
                if (connectCam == true) types = arrayOf("VIDEO")
                if (connectMic == true) types = types.plus("AUDIO")
                // requireBaseInfo and requireRoomInfo must both be set for a mode change or host
                // reconnect; a missing theme is sent as an empty string.
                getViewModel().updateLive(currentBookmark, CircleManager.requireRoomInfo().id, "LIVE", CircleManager.requireBaseInfo().chat.token, CircleManager.requireBaseInfo().theme ?: "", CircleManager.requireBaseInfo().showParticipantCount, playUstream, socketUrl, types, if(rotationType == RotationType.Landscape) "LANDSCAPE" else "PORTRAIT") { token?.invoke() }
                // The state is reset to ModeChange after starting, so a later call with the stored
                // previewMode takes the update path instead of creating again.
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


    private var refreshTimer: Timer? = null
    private var refreshTimer2: Timer? = null
    private var pollTimer: Timer? = null
    private var retryCount = 0

    // chatMode 가 1 이면 3초 간격, 그 외에는 12~18초 사이의 무작위 간격으로 반복 실행
    fun startHeartbeatTimer() {
        // Nothing is scheduled unless the room is active. Each call assigns a new Timer to
        // pollTimer without cancelling the previous one, so calling twice leaves two timers
        // running.
        if (!CircleManager.isActiveRoom()) return

        if (chatMode == 1) {
            pollTimer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    checkStartOrUpdateLive()
                }
            }
            // Polls every 3000 ms starting immediately; the task runs on the Timer's own thread,
            // not the main looper.
            pollTimer?.schedule(task, 0L, 3000L)
        } else {
            pollTimer = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    requestRefreshing()
                }
            }
            // First run and repeat period each draw 12 + nextInt(7), so each lands between 12 and
            // 18 seconds inclusive, and the two draws are independent; the interval stays fixed
            // for this Timer once scheduled.
            pollTimer?.schedule(task, (Random().nextInt(7) + 12) * 1000L, 1000L * (Random().nextInt(7) + 12))
        }
    }

    fun updateBottomButtonIcons() {

        // Every mode other than TypeChat uses the live icon set. While loading, the chat button
        // shows the blocked icon.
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
}
