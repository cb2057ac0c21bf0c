/*
 * The circle room screen's view model: it enters and leaves the room, drives the host's live and the room's mode,
 * loads and sends chat messages, stickers and Ask Anything summaries through the service API (ApiService, each URL
 * built on the stage's bookmark URL, the user's access token sent along), and publishes what the screen shows as
 * LiveData. Calls run in viewModelScope on the main thread; callbacks run there too, and only on success unless they
 * take a result that can say otherwise (a null list, false).
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.ApiClient
import com.elrivan.bstage.browser.network.ApiResult
import com.elrivan.bstage.browser.network.data.AskAnythingCreatableResponse
import com.elrivan.bstage.browser.network.data.AskAnythingUserSummaryResponse
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.CircleBookmarkRequest
import com.elrivan.bstage.browser.network.data.CircleChatMessageRequest
import com.elrivan.bstage.browser.network.data.CircleChatMessageResponse
import com.elrivan.bstage.browser.network.data.CircleHistoryListResponse
import com.elrivan.bstage.browser.network.data.CircleLeaveRequest
import com.elrivan.bstage.browser.network.data.CircleLiveRequest
import com.elrivan.bstage.browser.network.data.CircleLiveResponse
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomPreviewResponse
import com.elrivan.bstage.browser.network.data.CircleRoomVodDRMData
import com.elrivan.bstage.browser.network.data.Status
import com.elrivan.bstage.browser.network.data.StickerListResponse
import com.elrivan.bstage.browser.network.safeApiCall
import com.elrivan.bstage.browser.ui.base.BaseViewModel
import com.elrivan.bstage.browser.ui.circle.data.ChatMessageViewItem
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.Sender
import com.sendbird.android.message.UserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.net.URLConnection

class CircleViewModel : BaseViewModel() {

    /** The room's mode, "CHAT" or "LIVE": as entered, then each time it changes. */
    val modeChange = MutableLiveData<String>()

    /** Whether the live is shown full screen; set by the screen's views. */
    val isFullScreen = MutableLiveData<Boolean>()

    /** The room's status each time it changes after entering (LIVE, PAUSED, FINISHED …). */
    val liveStatusEvent = MutableLiveData<Status>()

    /** The room's participant count: as entered, then at each [fetchStage]. */
    val totalCount = MutableLiveData<Int>()

    /** The room's price: as entered, then at each [fetchStage]. */
    val price = MutableLiveData<Int>()

    /** The room, once entered. */
    val roomState = MutableLiveData<CircleRoomInfoResponseData>()

    /** The entrance (chat credentials, lives, theme), once the room is joined. */
    val participantEvent = MutableLiveData<CircleBaseResponseData>()

    /** The room's status as entered. */
    val liveStatus = MutableLiveData<Status>()

    /** Where the host's live is sent, after it is created or updated (a live that runs). */
    val liveState = MutableLiveData<CircleRoomPreviewResponse>()

    /** When the room last changed mode (ISO-8601), as the service last said. */
    val lastModeChangedAt = MutableLiveData<String?>()

    /** Whether the emoticon panel is open; set by the screen. */
    val emoticonPanelVisible = MutableLiveData<Boolean>()

    /** Whether the chat input row is shown; set by the screen. */
    val chatInputVisible = MutableLiveData<Boolean>()

    /** The stage's sticker sets for the user's language, after [loadStickerList]; null when they could not be loaded. */
    val stickerList = MutableLiveData<StickerListResponse?>()

    /** Each message this view model sent, as the service stored it. */
    val chatLiveData = MutableLiveData<ChatMessageViewItem>()

    /** The typed text (special characters removed) and its length. */
    val inputText = MutableLiveData<String>()
    val textLength = MutableLiveData<Int>()

    /** Each page of a circle's history that [getCircleHistoryItems] loaded; a failed load gives no items and the same cursor. */
    val loadMoreHistory = MutableLiveData<CircleHistoryListResponse>()

    /** The language the history is translated into automatically; empty: off. */
    val autoTranslateEnable = MutableLiveData<String>()

    /** The language the history's other users' texts are translated into; empty: off. */
    val otherTranslateEnable = MutableLiveData<String>()

    /** The recorded video that [getReturnCircleHistoryDetail] last found: its DRM data. */
    var historyVod: CircleRoomVodDRMData? = null

    private var lastMode: String? = null
    private var lastStatus: Status? = null
    /** How many mode changes' answers were applied: a heartbeat read before one of them is stale. */
    private var modeChanges = 0

    fun setLimitTextLength(length: Int) {
        textLength.value = length
    }

    fun setInputText(text: String) {
        inputText.value = text
    }

    // ---- the room

    /**
     * Joins room [roomId] and loads it; both go to CircleManager, then [participantEvent], [roomState],
     * [totalCount], [price], [liveStatus], [modeChange] and [lastModeChangedAt] are posted.
     */
    fun enterRoom(bookmark: BookMarkViewItem?, roomId: String) {
        // the page's join already gave this room's entrance: the screen goes on with it
        viewModelScope.launch { join(bookmark, roomId, CircleManager.baseInfo?.takeIf { it.id == roomId }) }
    }

    private suspend fun join(bookmark: BookMarkViewItem?, roomId: String, entrance: CircleBaseResponseData? = null): Boolean {
        val base = entrance ?: call(bookmark, "$ROOMS/$roomId/join") { url, auth -> ApiClient.getService().joinRoom(url, auth) }
            ?: return false
        val room = readRoom(bookmark, roomId) ?: return false
        CircleManager.baseInfo = base
        CircleManager.roomInfo = room
        lastMode = base.mode
        lastStatus = base.status
        participantEvent.value = base
        roomState.value = room
        totalCount.value = room.participantCount
        liveStatus.value = base.status
        modeChange.value = base.mode
        // after the mode: the screen's star feed, which shows the price, is there by then
        price.value = room.price
        lastModeChangedAt.value = room.lastModeChangedAt
        return true
    }

    /**
     * Reads the joined room's participant count, price, mode and status: posts [totalCount] and [price], and
     * [modeChange] / [liveStatusEvent] when they changed; a live that started since joining has the room entered again,
     * as [enterRoom] does, for its lives, and a room that ended is read again (kept in CircleManager) for the finish
     * screen's times. An answer read before a mode change that was applied meanwhile posts neither mode nor status.
     * [callback] follows; nothing is read when no room is joined.
     */
    fun fetchStage(bookmark: BookMarkViewItem?, callback: () -> Unit) {
        val roomId = CircleManager.roomInfo?.id ?: return callback()
        val changes = modeChanges
        viewModelScope.launch {
            val count = call(bookmark, "$ROOMS/$roomId/participants/count") { url, _ ->
                ApiClient.getService().getParticipantCount(url)
            } ?: return@launch
            if (count.status == Status.FINISHED || count.status == Status.CLOSED)
                readRoom(bookmark, roomId)?.let { CircleManager.roomInfo = it }
            totalCount.value = count.participantCount
            price.value = count.price
            // a live that started after a viewer joined: the room's lives come with entering again, which posts the mode too
            val started = count.mode == "LIVE" && count.mode != lastMode && CircleManager.baseInfo?.lives.isNullOrEmpty() &&
                CircleManager.baseInfo?.chat?.host != true
            if (changes == modeChanges && (!started || !join(bookmark, roomId))) applyState(count.mode, count.status, count.lastModeChangedAt)
            callback()
        }
    }

    /** Leaves the room; CircleManager forgets it once the service has answered. */
    fun leaveRoom(bookmark: BookMarkViewItem?, roomId: String, token: String?) = leave(bookmark, roomId, token, false)

    /** Leaves the room the user hosts, which ends its live; [ended] then gets the room as read after (null: unread). */
    fun leaveHostRoom(bookmark: BookMarkViewItem?, roomId: String, token: String?, ended: ((CircleRoomInfoResponseData?) -> Unit)? = null) =
        leave(bookmark, roomId, token, true, ended)

    private fun leave(bookmark: BookMarkViewItem?, roomId: String, token: String?, host: Boolean,
                      ended: ((CircleRoomInfoResponseData?) -> Unit)? = null) {
        // Not viewModelScope: the screen finishes right after asking, and the request must still go out.
        leaveScope.launch {
            call(bookmark, "$ROOMS/$roomId/leave") { url, auth ->
                ApiClient.getService().leaveRoom(url, auth, CircleLeaveRequest(token, host))
            }
            ended?.invoke(readRoom(bookmark, roomId))
            if (CircleManager.circleId() == roomId) CircleManager.leave()
        }
    }

    // ---- the host's live and the room's mode

    /**
     * Gives the host's room a live (mode [mode]; the service makes the room when the host has none open), then enters
     * that room as [enterRoom] does; posts [liveState] and [callback].
     */
    fun createLive(
        bookmark: BookMarkViewItem?, inviteCode: String?, mode: String, roomOwner: String, isHostMode: Boolean,
        playUrl: String?, chatToken: String?, socketUrl: String?, types: Array<String>, orientation: String,
        callback: () -> Unit
    ) {
        val body = CircleLiveRequest(mode, chatToken, null, null, inviteCode, roomOwner, isHostMode, playUrl, socketUrl,
            types.toList(), orientation)
        viewModelScope.launch {
            val live = call(bookmark, "$CIRCLE/lives") { url, auth -> ApiClient.getService().createLive(url, auth, body) }
                ?: return@launch
            if (!join(bookmark, live.roomId)) return@launch
            applyLive(live)
            callback()
        }
    }

    /** Sets the room's mode to [mode] (LIVE here) with the live's settings; posts [liveState] and the mode, then [callback]. */
    fun updateLive(
        bookmark: BookMarkViewItem?, roomId: String, mode: String, chatToken: String, theme: String,
        showParticipantCount: Boolean?, playUrl: String?, socketUrl: String?, types: Array<String>?, orientation: String?,
        callback: () -> Unit
    ) = setMode(bookmark, "$ROOMS/$roomId/live",
        CircleLiveRequest(mode, chatToken, theme, showParticipantCount, null, null, true, playUrl, socketUrl, types?.toList(), orientation),
        callback)

    /** Sets the room's mode to [mode] (CHAT here); posts the mode, then [callback]. */
    fun changeMode(
        bookmark: BookMarkViewItem?, roomId: String, mode: String, chatToken: String, theme: String,
        showParticipantCount: Boolean?, playUrl: String?, socketUrl: String?, types: Array<String>?, orientation: String?,
        callback: () -> Unit
    ) = setMode(bookmark, "$ROOMS/$roomId/mode",
        CircleLiveRequest(mode, chatToken, theme, showParticipantCount, null, null, true, playUrl, socketUrl, types?.toList(), orientation),
        callback)

    private fun setMode(bookmark: BookMarkViewItem?, path: String, body: CircleLiveRequest, callback: () -> Unit) {
        viewModelScope.launch {
            val live = call(bookmark, path) { url, auth -> ApiClient.getService().updateRoomMode(url, auth, body) }
                ?: return@launch
            modeChanges++
            // the caller's continuation first: the mode it shows is then not shown again by the modeChange observer
            callback()
            applyLive(live, body.mode == "LIVE")
        }
    }

    /** Starts the joined room's live; [callback] once the service confirms. */
    fun requestLiveStart(bookmark: BookMarkViewItem?, callback: () -> Unit) = switchLive(bookmark, "start", callback)

    /** Stops the joined room's live before it goes back to chat; [callback] once the service confirms. */
    fun prepareChatMode(bookmark: BookMarkViewItem?, callback: () -> Unit) = switchLive(bookmark, "stop", callback)

    private fun switchLive(bookmark: BookMarkViewItem?, action: String, callback: () -> Unit) {
        val roomId = CircleManager.roomInfo?.id ?: return
        viewModelScope.launch {
            val live = call(bookmark, "$ROOMS/$roomId/live/$action") { url, auth ->
                ApiClient.getService().changeLiveState(url, auth)
            } ?: return@launch
            // the live's status only: the room's mode is the mode change's, and this answer may come after it
            applyState(null, live.status, null)
            callback()
        }
    }

    /** The answer's mode and status; where the live is sent, when it [runs] (created, or updated to LIVE). */
    private fun applyLive(live: CircleLiveResponse, runs: Boolean = true) {
        if (runs && live.liveEventId != null) liveState.value = live.preview
        applyState(live.mode, live.status, live.lastModeChangedAt)
    }

    private fun applyState(mode: String?, status: Status?, modeChangedAt: String?) {
        if (modeChangedAt != null && modeChangedAt != lastModeChangedAt.value) lastModeChangedAt.value = modeChangedAt
        if (mode != null && mode != lastMode) {
            lastMode = mode
            modeChange.value = mode
        }
        if (status != null && status != lastStatus) {
            lastStatus = status
            liveStatusEvent.value = status
        }
    }

    // ---- Ask Anything

    /** Whether Ask Anything can be opened in the room (asked while the host is live). */
    fun getLiveCheck(bookmark: BookMarkViewItem?, roomId: String, callback: (AskAnythingCreatableResponse) -> Unit) {
        viewModelScope.launch {
            call(bookmark, "$ROOMS/$roomId/ask-anything/creatable") { url, auth ->
                ApiClient.getService().getAskCreatable(url, auth)
            }?.let(callback)
        }
    }

    /** The room's Ask Anything summary for its host. */
    fun loadHostAskSummary(bookmark: BookMarkViewItem?, roomId: String, callback: (AskAnythingUserSummaryResponse) -> Unit) =
        askSummary(bookmark, roomId, "host", callback)

    /** The room's Ask Anything summary for this user. */
    fun loadUserAskSummary(bookmark: BookMarkViewItem?, roomId: String, callback: (AskAnythingUserSummaryResponse) -> Unit) =
        askSummary(bookmark, roomId, "user", callback)

    private fun askSummary(bookmark: BookMarkViewItem?, roomId: String, who: String, callback: (AskAnythingUserSummaryResponse) -> Unit) {
        viewModelScope.launch {
            call(bookmark, "$ROOMS/$roomId/ask-anything/summary/$who") { url, auth ->
                ApiClient.getService().getAskSummary(url, auth)
            }?.let(callback)
        }
    }

    // ---- stickers, bookmarks

    /** Loads the stage's sticker sets for [language] into [stickerList] (null when they could not be loaded). */
    fun loadStickerList(bookmark: BookMarkViewItem?, language: String) {
        viewModelScope.launch {
            stickerList.value = call(bookmark, "$CIRCLE/stickers") { url, auth ->
                ApiClient.getService().getStickerList(url, auth, bookmark?.stageId, language)
            }
        }
    }

    /** Keeps the room's stage among the user's stages; [callback] gets the text to show (the service's, or its error). */
    fun addBookmark(bookmark: BookMarkViewItem?, roomId: String, callback: (String) -> Unit) {
        viewModelScope.launch {
            when (val result = request(bookmark, "$CIRCLE/bookmarks") { url, auth ->
                ApiClient.getService().addBookmark(url, auth, CircleBookmarkRequest(roomId, bookmark?.stageId))
            }) {
                is ApiResult.Success -> callback(result.data.message ?: "")
                is ApiResult.Error -> callback(result.message ?: "")
            }
        }
    }

    // ---- chat messages

    /** Sends [message] of kind [customType] to the room's chat [chatId]; the stored message goes to [chatLiveData]. */
    fun sendTextMessage(bookmark: BookMarkViewItem?, roomId: String, chatId: String, message: String, customType: String) =
        send(bookmark, roomId, CircleChatMessageRequest(message, customType, chatId))

    /**
     * Sends the file at [filePath] as a message of kind [messageType] (IMAGE, VIDEO …): the service keeps the file and
     * the message carries it as FileMessageData JSON. The stored message goes to [chatLiveData].
     */
    fun sendMediaMessage(bookmark: BookMarkViewItem?, roomId: String, chatId: String, messageType: String, filePath: String) {
        viewModelScope.launch {
            val file = File(filePath)
            val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(type.toMediaTypeOrNull()))
            val text = "text/plain".toMediaTypeOrNull()
            call(bookmark, "$ROOMS/$roomId/messages/media") { url, auth ->
                ApiClient.getService().sendMediaMessage(url, auth, messageType.toRequestBody(text), chatId.toRequestBody(text), part)
            }?.let { chatLiveData.value = toViewItem(it) }
        }
    }

    /** Sends [msg] of kind [msgType] to room [circleId], answering [parent]; the stored message goes to [chatLiveData]. */
    fun sendMessages(
        circleData: BookMarkViewItem?, circleId: String, msg: String, msgType: String, parent: ChatMessageViewItem?,
        isRetry: Boolean
    ) = send(circleData, circleId, CircleChatMessageRequest(msg, msgType, null, parent?.messageId, isRetry))

    private fun send(bookmark: BookMarkViewItem?, roomId: String, body: CircleChatMessageRequest) {
        viewModelScope.launch {
            call(bookmark, "$ROOMS/$roomId/messages") { url, auth ->
                ApiClient.getService().sendMessage(url, auth, body)
            }?.let { chatLiveData.value = toViewItem(it) }
        }
    }

    /** Whether the emoticon [emotiId] may be sent; [callback] gets the answer (false when it could not be asked). */
    fun sendEmoticon(circleData: BookMarkViewItem?, emotiId: String?, callback: (Boolean) -> Unit) {
        if (emotiId.isNullOrEmpty()) return callback(false)
        viewModelScope.launch {
            val use = call(circleData, "$CIRCLE/stickers/items/$emotiId/use") { url, auth ->
                ApiClient.getService().useEmoticon(url, auth)
            }
            callback(use?.usable == true)
        }
    }

    /**
     * A page of room [circleId]'s messages older than message [ts] (the newest page when null), [size] of them at
     * most (the service's page size when null), oldest first; null when they could not be loaded.
     */
    fun loadMessages(
        circleData: BookMarkViewItem?, circleId: String, ts: String?, size: Int?,
        callback: (List<ChatMessageViewItem>?) -> Unit
    ) = load(circleData, circleId, ts, size, null, callback)

    /** As [loadMessages], of one feed: [type] "STAR" gives the messages of the room's creator and operators. */
    fun loadChatMessages(
        bookmark: BookMarkViewItem?, circleId: String, token: String?, type: String,
        callback: (List<ChatMessageViewItem>?) -> Unit
    ) = load(bookmark, circleId, token, null, type, callback)

    private fun load(
        bookmark: BookMarkViewItem?, roomId: String, ts: String?, size: Int?, type: String?,
        callback: (List<ChatMessageViewItem>?) -> Unit
    ) {
        viewModelScope.launch {
            val page = call(bookmark, "$ROOMS/$roomId/messages") { url, auth ->
                ApiClient.getService().getMessages(url, auth, ts, size, type)
            }
            callback(page?.items?.reversed()?.map { toViewItem(it) })
        }
    }

    private fun toViewItem(message: CircleChatMessageResponse): ChatMessageViewItem = ChatMessageViewItem(toBaseMessage(message))

    // ---- a circle's history

    /** Loads the page of circle [circleId]'s history after [cursor] (the newest page when null) into [loadMoreHistory]. */
    fun getCircleHistoryItems(bookmark: BookMarkViewItem?, circleId: String, cursor: String?) {
        viewModelScope.launch {
            loadMoreHistory.value = call(bookmark, "$CIRCLE/circles/$circleId/histories") { url, auth ->
                ApiClient.getService().getCircleHistory(url, auth, cursor)
            } ?: CircleHistoryListResponse(CircleHistoryListResponse.Model(cursor = cursor), false)
        }
    }

    /**
     * Asks the service for history item [historyId]'s recorded video: [callback] gets whether it still has it; the
     * video's DRM data is then in [historyVod].
     */
    fun getReturnCircleHistoryDetail(bookmark: BookMarkViewItem?, circleId: String, historyId: String, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            historyVod = call(bookmark, "$CIRCLE/circles/$circleId/histories/$historyId/vod") { url, auth ->
                ApiClient.getService().getCircleHistoryVod(url, auth)
            }
            callback(historyVod != null)
        }
    }

    // ---- calls

    /** The call's data, or null (logged) when it failed or there is no bookmark to build its URL on. */
    private suspend fun <T> call(bookmark: BookMarkViewItem?, path: String, block: suspend (url: String, authorization: String?) -> T): T? =
        when (val result = request(bookmark, path, block)) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> {
                Extension.log("$path: ${result.code}. ${result.message}", TAG)
                null
            }
        }

    /** The room as the service has it now, or null. */
    private suspend fun readRoom(bookmark: BookMarkViewItem?, roomId: String) =
        call(bookmark, "$ROOMS/$roomId") { url, _ -> ApiClient.getService().getCircleRoomInfo(url) }

    private suspend fun <T> request(bookmark: BookMarkViewItem?, path: String, block: suspend (url: String, authorization: String?) -> T): ApiResult<T> {
        val base = bookmark?.url
        if (base.isNullOrEmpty()) return ApiResult.Error(-1, "No stage bookmark")
        val authorization = bookmark.accessToken?.let { "Bearer $it" }
        return safeApiCall { block(Extension.joinUrl(base, path), authorization) }
    }

    companion object {
        private const val TAG = "CircleViewModel"
        const val CIRCLE = "/svc/live-streaming/mapi/v2/circle"
        const val ROOMS = "$CIRCLE/rooms"

        /** Outlives the screen, for requests that must go out after it closes (leaving). */
        private val leaveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /** A service message as the chat lists show messages: a Sendbird user message on the room's chat. */
        fun toBaseMessage(message: CircleChatMessageResponse): BaseMessage = UserMessage(
            message.id, message.chatId, message.message, message.type, "",
            Sender(message.sender.userId, message.sender.nickname, message.sender.profileImage ?: ""),
            message.parentId ?: 0L, message.createdAt, message.createdAt
        )
    }
}
