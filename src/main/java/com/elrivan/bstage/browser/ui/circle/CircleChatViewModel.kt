/*
 * Base view model for circle chat screens. It owns a chat gRPC client taken from
 * ChatGrpcClient2.getInstance, authenticates it, fetches room info over HTTP and sends chat
 * messages through the client's observer, while subclasses supply room loading and room entry.
 * Room-info results reach the screen through chatLiveData, paired with the caller's request time
 * so an observer can match each result to its request. Failures go only to the caller's callback.
 * release and sendMessage act only when the client's observer is non-null, so before one exists
 * they do nothing.
 */
package com.elrivan.bstage.browser.ui.circle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.ApiClient
import com.elrivan.bstage.browser.network.ApiResult
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.safeApiCall
import com.elrivan.bstage.browser.service.grpc.ChatGrpcClient2
import com.elrivan.bstage.browser.service.grpc.ChatGrpcInterface
import com.elrivan.bstage.browser.service.grpc.ChatGrpcType.MessageType
import com.elrivan.bstage.browser.ui.base.BaseViewModel
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import kotlinx.coroutines.launch

abstract class CircleChatViewModel : BaseViewModel() {

    val grpcClient: ChatGrpcClient2 = ChatGrpcClient2.getInstance()

    val chatLiveData = MutableLiveData<Pair<Long, CircleRoomInfoResponseData>>()

    /**
     * Authenticates the client with the token and routes its events to chatGrpcInterface;
     * overrides can add setup that uses the activity and server URL.
     */
    open fun initChat(
        activity: CircleActivity?
        , serverUrl: String?
        , token: String?
        , chatGrpcInterface: ChatGrpcInterface
    ) {

        Extension.log("grpc.auth(bmfChatInit)", "ChatGrpcClient")
        grpcClient.auth(token, chatGrpcInterface, true)
    }

    open fun release() {
        Extension.log("release isDestroy", "ChatGrpcClient")
        grpcClient.observer?.release()
    }

    /** Sets up the chat SDK for [userId] of app [appId]; [onSuccess] or [onFailure] follows. */
    abstract fun sendbirdChatInit(
        activity: CircleActivity,
        appId: String,
        userId: String,
        token: String,
        onFailure: () -> Unit,
        onSuccess: () -> Unit
    )

    abstract fun loadRoomInfo(
        userId: String,
        token: String,
        onFailure: FailureCallback,
        onConnect: ConnectResultHandler
    )

    /**
     * ROOM 정보를 조회하여 성공 시 chatLiveData 로 전달, 실패 시 onFailure 호출
     */
    fun circleRoomInfoV2(
        bookMarkItem: BookMarkViewItem
        , roomId: String
        , onFailure: FailureCallback
        , requestTime: Long
    ) {

        viewModelScope.launch {
            Extension.d("okhttp.grpc.circleRoomInfoV2() ..")

            // Example: roomId 42 appends /svc/live-streaming/mapi/v2/circle/rooms/42 to the
            // bookmark's base URL.
            val url = Extension.joinUrl(bookMarkItem.url, "/svc/live-streaming/mapi/v2/circle/rooms/$roomId")

            // The when must handle both ApiResult cases: Success posts the data and Error calls
            // onFailure.
            when (val result = safeApiCall { ApiClient.getService().getCircleRoomInfo(url) }) {
                is ApiResult.Success -> {
                    Extension.d("okhttp.grpc.circleRoomInfoV2 = ${result.data}")
                    chatLiveData.value = Pair(requestTime, result.data)
                }
                is ApiResult.Error -> {
                    Extension.d("okhttp.grpc.circleRoomInfoV2 = ${result.code}. ${result.message}")
                    // onFailure runs inside the coroutine after the request finishes, not when
                    // circleRoomInfoV2 returns.
                    onFailure.invoke()
                }
            }
        }

    }

    /** No chat here enters a room this way: the default reports failure. */
    open fun enterRoom(
        activity: CircleActivity
        , url: String
        , appKey: String
        , roomDataId: String
        , onFailure: FailureCallback
        , onSuccess: SuccessCallback
    ) {
        onFailure.invoke()
    }

    open fun sendMessage(
        message: String?
        , type: MessageType
        , customType: MessageType? = null
    ) {

        // A null message sends nothing. Otherwise the payload holds the enum names of type and,
        // only if given, customType, plus the text. Example: type T, no customType and text "hi"
        // send {type=T, message=hi} as a MESSAGE event.
        if (message != null) {
            val map = mutableMapOf(
                "type" to type.name
                , "message" to message
            )
            if (customType != null) {
                map["customType"] = customType.name
            }
            grpcClient.observer?.send("MESSAGE", map)
        }

    }

    /** As above, for a reply: the parent message's id goes along when given. */
    fun sendMessage(msg: String?, type: MessageType, parentMessageId: String?) {
        if (msg == null) return
        val map = mutableMapOf("type" to type.name, "message" to msg)
        if (parentMessageId != null) {
            map["parentMessageId"] = parentMessageId
        }
        grpcClient.observer?.send("MESSAGE", map)
    }
}

typealias FailureCallback = () -> Unit
typealias ConnectResultHandler = () -> Unit
typealias SuccessCallback = () -> Unit
