package com.elrivan.bstage.browser.network

import com.elrivan.bstage.browser.network.data.AskAnythingCreatableResponse
import com.elrivan.bstage.browser.network.data.AskAnythingUserSummaryResponse
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.CircleBookmarkRequest
import com.elrivan.bstage.browser.network.data.CircleBookmarkResponse
import com.elrivan.bstage.browser.network.data.CircleChatMessageListResponse
import com.elrivan.bstage.browser.network.data.CircleChatMessageRequest
import com.elrivan.bstage.browser.network.data.CircleChatMessageResponse
import com.elrivan.bstage.browser.network.data.CircleHistoryListResponse
import com.elrivan.bstage.browser.network.data.CircleLeaveRequest
import com.elrivan.bstage.browser.network.data.CircleLiveRequest
import com.elrivan.bstage.browser.network.data.CircleLiveResponse
import com.elrivan.bstage.browser.network.data.CircleParticipantCountResponse
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomVodDRMData
import com.elrivan.bstage.browser.network.data.EmoticonUseResponse
import com.elrivan.bstage.browser.network.data.LiveCirclesRoomDataItem
import com.elrivan.bstage.browser.network.data.StickerListResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The service API of a stage. Each call takes its absolute URL, the stage's bookmark URL joined with the path named
 * here (ROOMS = `/svc/live-streaming/mapi/v2/circle/rooms`), and, where the user acts, the bookmark's access token as
 * `Authorization: Bearer …` (a null header is left out).
 */
interface ApiService {

    /** GET ROOMS/{roomId}: the room. */
    @GET
    suspend fun getCircleRoomInfo(@Url url: String): CircleRoomInfoResponseData

    /** POST ROOMS/{roomId}/join: enters the room; its chat credentials, lives, sync document and status. */
    @POST
    suspend fun joinRoom(@Url url: String, @Header("Authorization") authorization: String?): CircleBaseResponseData

    /** POST ROOMS/{roomId}/leave. */
    @POST
    suspend fun leaveRoom(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Body body: CircleLeaveRequest
    ): Unit

    /** GET ROOMS/{roomId}/participants/count. */
    @GET
    suspend fun getParticipantCount(@Url url: String): CircleParticipantCountResponse

    /** POST `/svc/live-streaming/mapi/v2/circle/lives`: the host's room gets a live (created when the host has no open room). */
    @POST
    suspend fun createLive(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Body body: CircleLiveRequest
    ): CircleLiveResponse

    /** PUT ROOMS/{roomId}/live (updateLive) and PUT ROOMS/{roomId}/mode (changeMode): the room's mode and settings. */
    @PUT
    suspend fun updateRoomMode(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Body body: CircleLiveRequest
    ): CircleLiveResponse

    /** POST ROOMS/{roomId}/live/start and ROOMS/{roomId}/live/stop. */
    @POST
    suspend fun changeLiveState(@Url url: String, @Header("Authorization") authorization: String?): CircleLiveResponse

    /** GET ROOMS/{roomId}/ask-anything/creatable. */
    @GET
    suspend fun getAskCreatable(@Url url: String, @Header("Authorization") authorization: String?): AskAnythingCreatableResponse

    /** GET ROOMS/{roomId}/ask-anything/summary/host and ROOMS/{roomId}/ask-anything/summary/user. */
    @GET
    suspend fun getAskSummary(@Url url: String, @Header("Authorization") authorization: String?): AskAnythingUserSummaryResponse

    /** GET `/svc/live-streaming/mapi/v2/circle/stickers?stageId=&language=`: the stage's sticker sets. */
    @GET
    suspend fun getStickerList(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Query("stageId") stageId: String?,
        @Query("language") language: String
    ): StickerListResponse

    /** POST `/svc/live-streaming/mapi/v2/circle/stickers/items/{itemId}/use`: whether the emoticon may be sent. */
    @POST
    suspend fun useEmoticon(@Url url: String, @Header("Authorization") authorization: String?): EmoticonUseResponse

    /** GET ROOMS/{roomId}/messages?ts=&size=&type=: a page older than message `ts` (newest page without it); type STAR: the creator's and operators' only. */
    @GET
    suspend fun getMessages(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Query("ts") ts: String?,
        @Query("size") size: Int?,
        @Query("type") type: String?
    ): CircleChatMessageListResponse

    /** POST ROOMS/{roomId}/messages: sends a message; the stored message. */
    @POST
    suspend fun sendMessage(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Body body: CircleChatMessageRequest
    ): CircleChatMessageResponse

    /** POST ROOMS/{roomId}/messages/media (multipart: type, chatId, file): uploads a file and sends it as a message. */
    @Multipart
    @POST
    suspend fun sendMediaMessage(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Part("type") type: RequestBody,
        @Part("chatId") chatId: RequestBody,
        @Part file: MultipartBody.Part
    ): CircleChatMessageResponse

    /** POST `/svc/live-streaming/mapi/v2/circle/bookmarks`: keeps the room's stage among the user's stages. */
    @POST
    suspend fun addBookmark(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Body body: CircleBookmarkRequest
    ): CircleBookmarkResponse

    /** GET `/svc/live-streaming/mapi/v2/circle/circles/{circleId}`: the circle and its creator. */
    @GET
    suspend fun getCircle(@Url url: String, @Header("Authorization") authorization: String?): LiveCirclesRoomDataItem

    /** GET `…/circles/{circleId}/histories?cursor=`: a page of the circle's history, newest first (the first page without a cursor). */
    @GET
    suspend fun getCircleHistory(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Query("cursor") cursor: String?
    ): CircleHistoryListResponse

    /** GET `…/circles/{circleId}/histories/{historyId}/vod`: the item's recorded video with its DRM token (404 once it is gone). */
    @GET
    suspend fun getCircleHistoryVod(@Url url: String, @Header("Authorization") authorization: String?): CircleRoomVodDRMData
}
