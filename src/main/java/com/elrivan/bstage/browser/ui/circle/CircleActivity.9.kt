package com.elrivan.bstage.browser.ui.circle

import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Rational
import android.view.View
import android.view.WindowInsets
import ask.AskDismissHandler
import base.ActivityTimerTask
import com.elrivan.bstage.browser.ui.base.BaseActivity
import circle.AskService
import circle.ChatFragment
import circle.ChatFragment2
import circle.CircleActivityTask
import circle.CircleManager
import circle.CircleType
import circle.LiveEventFragment
import circle.RoomState
import circle.RotationType
import circle.TopFragment
import com.elrivan.bstage.browser.network.data.AskAnythingUserSummaryResponse
import com.elrivan.bstage.browser.ui.circle.data.EmoticonMessageData
import com.elrivan.bstage.browser.ui.circle.data.FileMessageData
import com.elrivan.bstage.browser.ui.circle.data.FirestoreData
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.sendbird.android.SendbirdChat
import com.sendbird.android.message.BaseMessage
import databinding.CircleActivityBinding
import dialog.AskDialog
import dialog.BaseDialog
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import com.elrivan.bstage.browser.util.BottomNotice
import com.elrivan.bstage.browser.util.DisplayUtils

class CircleActivity : BaseActivity(), View.OnClickListener {
    companion object {
        var chatMode = -1
        private var pipParamsBuilder: PictureInPictureParams.Builder? = null

        var currentBookmark: BookMarkViewItem? = null
    }

    var replyMessage: BaseMessage? = null
    var pendingCount: Int = 0
    lateinit var binding: CircleActivityBinding
    var chatHeight = 0

    var canEnterPip: Boolean = false

    var askService: AskService? = null
    var refreshTimer: Timer? = null
    var askUserSummary: AskAnythingUserSummaryResponse? = null
    var finishing: Boolean = false

    // set when the finish screen is requested while in picture-in-picture
    var isPipOutPending = false

    var isPrivateMessage: Boolean = false

    var refreshTimer2: Timer? = null
    var currentTheme: String? = null

    var chatAdapter: ChatFragment2? = null

    var fragment: TopFragment? = null
    var chatFragment: ChatFragment? = null
    var chatState: LiveEventFragment? = null

    var isPaused = false
    var isChatDisabled = false
    var chatListener: ListenerRegistration? = null
    var presenceListener: ListenerRegistration? = null

    var firestoreData: FirestoreData? = null

    val messageList = ArrayList<Any>()

    var rotationType: RotationType? = null

    var currentMode: CircleType? = null
    var lastMode: CircleType? = null

    val handler = Handler(Looper.getMainLooper())

    var previewMode: RoomState? = null

    override fun onUserLeaveHint() {
        DisplayUtils.log("showPip> ${previewMode} || ${chatMode} || $currentMode || ${canEnterPip}", "max")
        // Picture-in-picture is only attempted when chatMode is not 1; navigateToFinish treats
        // chatMode 1 as the host.
        if (chatMode != 1) {
            // Chat mode never enters picture-in-picture, and canEnterPip must already be true
            // before any permission check runs.
            if (currentMode != CircleType.TypeChat && canEnterPip) {
                if (previewMode != RoomState.Create) {
                    try {
                        // A null AppOpsManager falls through to MODE_ERRORED below, so the user is
                        // sent to the settings screen rather than entering picture-in-picture.
                        val mAppOpsManager =
                            getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
                        // checking pip permission
                        val pipGranted =
                            mAppOpsManager?.let {
                                // unsafeCheckOpNoThrow exists from API 29; older releases use
                                // checkOpNoThrow, which was deprecated there.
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

                        // Only MODE_ALLOWED counts as granted; MODE_IGNORED, MODE_ERRORED and
                        // MODE_DEFAULT all lead to the settings screen.
                        val hasPipPermission: Boolean = pipGranted == AppOpsManager.MODE_ALLOWED

                        if(hasPipPermission.not()) {
                            startActivity(Intent(
                                Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS,
                                Uri.parse("package:${packageName}")))
                            // Returning here means picture-in-picture is not entered on this
                            // leave; the user must grant it and leave again.
                            return
                        }
                    }catch (e : Exception) {}
                    // If Sendbird has not been initialized, picture-in-picture is skipped
                    // entirely.
                    if (SendbirdChat.isInitialized()) {
                        // The builder lives in the companion object, so it is created once and
                        // reused by later instances of this activity.
                        if (pipParamsBuilder == null) {
                            pipParamsBuilder = PictureInPictureParams.Builder()
                        }
                        // Landscape uses a 16:9 window and every other rotation, including null,
                        // uses 9:16.
                        val rational =
                            if (rotationType == RotationType.Landscape) {
                                Rational(16, 9)
                            } else {
                                Rational(9, 16)
                            }
                        // The source rect hint is optional: a missing chatState, binding or
                        // liveFrame gives null and no hint is set.
                        val visibleRect = try {
                            DisplayUtils.log("binding.containerLive.width = ${chatState?.binding?.liveFrame?.width}", "pip")
                            DisplayUtils.log("binding.containerLive.height = ${chatState?.binding?.liveFrame?.height}", "pip")
                            chatState?.binding?.liveFrame?.run {
                                val visibleRect = Rect()
                                try {
                                    getGlobalVisibleRect(visibleRect)
                                } catch (e: Exception) {
                                }
                                // If getGlobalVisibleRect throws, the empty Rect is still returned
                                // and passed as the hint.
                                visibleRect
                            }
                        } catch (e: Exception) {
                            null
                        }
                        DisplayUtils.log("visibleRect = ${visibleRect}", "pip")
                        pipParamsBuilder?.setAspectRatio(rational)?.let {
                            // setExpandedAspectRatio exists only from API 33, so older releases
                            // get just the base ratio.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                it.setExpandedAspectRatio(rational)
                            }
                            if (visibleRect != null) {
                                it.setSourceRectHint(visibleRect)
                            }
                            if(SendbirdChat.isInitialized()) {
                                // Auto background detection is turned off before entering
                                // picture-in-picture, so the Sendbird connection is not treated as
                                // backgrounded while the video window stays visible.
                                SendbirdChat.setAutoBackgroundDetection(false)
                            }
                            enterPictureInPictureMode(it.build())
                        }
                    }
                }
            }
        }
    }

    fun sendTextMessage(
        message: String,
        customType: String
    ) {
        // currentBookmark must be set before sending, or the !! throws.
        viewModel.sendTextMessage(
            currentBookmark!!,
            CircleManager.currentRoom().id,
            CircleManager.currentRoom().chat.id,
            message,
            customType
        )
    }

    fun sendMediaMessage(
        messageType: String,
        filePath: String
    ) {
        viewModel.sendMediaMessage(currentBookmark!!, CircleManager.currentRoom().id, CircleManager.currentRoom().chat.id, messageType, filePath)
    }

    fun showChatMode(anim: Boolean) {
        hideKeyboard()
        // The value 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; it is set only when it differs,
        // to avoid a redundant orientation request.
        if (requestedOrientation != 1) {
            requestedOrientation = 1
        }
        updateMode(CircleType.TypeChat, currentMode)
        // The bottom notice is not shown in picture-in-picture, where the layout is not visible.
        if (!isInPictureInPictureMode) {
            BottomNotice(
                binding.layoutBottom,
                getString(world.mnetplus.talk.aos.R.string.p00129)
            ).bar.show()
        }
        if (anim) {
            try {
                // A null theme becomes "", which Color.parseColor rejects; applyThemeColor catches
                // that, so the theme stays as it was.
                applyThemeColor(CircleManager.currentCircle().theme ?: "")
            } catch (e: Exception) {
            }
        }
    }

    fun navigateToFinish(createTime: String, finishTime: String, needToResumeUI: Boolean) {
        try {
            // Both pending hide runnables are removed first so neither can call backToChat after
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

        // In picture-in-picture the finish screen is only deferred: isPipOutPending is set and the
        // screen is restored instead of being started here.
        if (isInPictureInPictureMode) {
            isPipOutPending = true
            restoreScreen()
        } else {
            // The finishing flag keeps a second call from starting CircleFinishActivity twice.
            if (this.isInPictureInPictureMode.not() && finishing.not()) {
                if (needToResumeUI) {
                    restoreScreen()
                }
                // currentBookmark must be non-null here, or the !! throws before the finish screen
                // starts.
                val bookMarkViewItem = currentBookmark!!
                val isHost = chatMode == 1
                val isPrivateMessage = isPrivateMessage
                val showParticipantCount = CircleManager.currentCircle().showParticipantCount ?: false
                val intent = Intent(this@CircleActivity, CircleFinishActivity::class.java)
                intent.putExtra("bookMarkViewItem", bookMarkViewItem)
                intent.putExtra("isHost", isHost)
                intent.putExtra("isPrivateMessage", isPrivateMessage)
                intent.putExtra("showParticipantCount", showParticipantCount)
                intent.putExtra("createTime", createTime)
                intent.putExtra("finishTime", finishTime)
                startActivity(intent)
                // finishing is set before finish() so any later call in this instance becomes a
                // no-op.
                finishing = true
                finish()
            }
        }
    }

    fun applyThemeColor(color: String) {
        try {
            // The participant live mode keeps its current background; the theme is neither applied
            // nor stored there.
            if(currentMode != CircleType.TypeLiveParticipant) {
                // Color.parseColor throws on malformed or empty input; the catch then leaves the
                // background, stored theme and chat fragment unchanged.
                binding.themeBackground.setBackgroundColor(Color.parseColor(color))
                CircleManager.currentCircle().theme = color
                chatFragment?.updateTheme(color)
            }

        } catch (e: Exception) {
        }
    }

    fun showAskDialog(summary: AskAnythingUserSummaryResponse, fakeType: Boolean) {
        val dialog: BaseDialog = AskDialog(true, false, null, false, AskDismissHandler(summary, fakeType, 1), 126)
        dialog.show(supportFragmentManager, "ask")
    }

    val hideRunnable = Runnable {
        try {
            // Both runnables act only after 2000 ms without a touch; a later touch makes a pending
            // run do nothing.
            if (SystemClock.elapsedRealtime() - last_touch >= 2000L) {
                DisplayUtils.log("hideRunnable: ${Thread.currentThread().name}", "mode")
                showSystemBars()
                if (currentMode == CircleType.TypeLiveOwner) {
                    backToChat()
                }
            }
        } catch (e: Exception) {}
    }
    /**
     * This is the same idle check as hideRunnable, but it does not show the system bars.
     */
    val hideRunnable2 = Runnable {
        try {
            if (SystemClock.elapsedRealtime() - last_touch >= 2000L) {
                DisplayUtils.log("hideRunnable: ${Thread.currentThread().name}", "mode")
                if (currentMode == CircleType.TypeLiveOwner) {
                    backToChat()
                }
            }
        } catch (e: Exception) {}
    }

    fun showSystemBars() {
        val newRotation = requestedOrientation
        // System bars are changed only when landscape was explicitly requested.
        if (newRotation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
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

        // The customType check ignores case, so "emoticon" and "EMOTICON" both match.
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
            msg = getString(world.mnetplus.talk.aos.R.string.p00216)
            binding.replyImage.visibility = View.VISIBLE
            // Image replies show a fixed label instead of the raw JSON body, with the thumbnail
            // cropped and its corners rounded.
            Glide
                .with(this)
                .load(data.item?.url ?: "")
                .transform(CenterCrop(), RoundedCorners((4.0 * resources.displayMetrics.density + 0.5).toInt()))
                .into(binding.replyImage)

        }

        // An empty or null body falls back to a placeholder string, so the reply preview never
        // shows a blank second line.
        if(msg.isNullOrEmpty()) msg = getString(world.mnetplus.talk.aos.R.string.p00177)
        binding.replyLayout.visibility = View.VISIBLE

        // With a null replyMessage, the layout is still shown but the text keeps its previous
        // value.
        if (replyMessage != null) {
            binding.replyText.text = chatAdapter?.circleChatAdapter?.buildSenderText(replyMessage, "", true, world.mnetplus.talk.aos.R.color.mode_text_primary_a, true)?.append("\n$msg")
        }
        val color = getColor(world.mnetplus.talk.aos.R.color.mode_text_tertiary_a)
        binding.replyText.setTextColor(color)
        val drawable = getDrawable(world.mnetplus.talk.aos.R.drawable.ic_circle_chat_reply)
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable?.setTintList(
            ColorStateList.valueOf(
                getColor(world.mnetplus.talk.aos.R.color.mode_text_primary_a)
            )
        )
        binding.replyLabel.setCompoundDrawables(drawable, null, null, null)
        val padding =
            (8.0 * this@CircleActivity.resources.displayMetrics.density + 0.5).toInt()
        binding.replyLabel.compoundDrawablePadding = padding
        updateChatPadding(false, false)

        binding.replyLabel.postDelayed(CircleActivityTask(this, 6), 500)
    }

    fun startCountdown(summary: AskAnythingUserSummaryResponse, fakeType: Boolean) {
        // A missing or unparsable questionFinishAt gives -1, so the remaining-time check below
        // fails.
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
        // The floating ask button opens automatically only while time remains, only for fakeType,
        // and only when the chat user is not the room creator.
        if (leftTime - System.currentTimeMillis() > 0) {
            if (CircleManager.currentCircle().chat.userId != CircleManager.currentRoom().creatorId) {
                if (fakeType) {
                    onAskFloatingButtonClick()
                }
            }
        }
        // Any earlier timer is cancelled first so that only one 1 s tick runs per activity.
        refreshTimer?.cancel()
        refreshTimer = null
        askUserSummary = summary
        refreshTimer = Timer()
        val timeTask = ActivityTimerTask(this, 1)
        // The task starts immediately and then runs every 1000 ms until refreshTimer is cancelled.
        refreshTimer?.schedule(timeTask, 0L, 1000L)
    }
}
